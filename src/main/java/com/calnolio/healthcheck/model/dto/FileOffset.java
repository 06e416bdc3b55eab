/*
 * Reads a file from a given line onward and hands the remaining lines to a FileLinesTransformer,
 * which turns them into a Jackson JsonNode; the offset counts lines, not bytes.
 */
package com.calnolio.healthcheck.model.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.calnolio.healthcheck.transformers.FileLinesTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class FileOffset {
    private final File file;
    private final long offset;
    private final FileLinesTransformer transformer;

    public FileOffset(File file, long offset, FileLinesTransformer transformer) {
        this.file = file;
        this.offset = offset;
        this.transformer = transformer;
    }

    public File getFile() {
        return file;
    }

    public long getOffset() {
        return offset;
    }

    public JsonNode getFileData() throws IOException {
        // Bytes that are not valid UTF-8 are replaced instead of raising an error, so invalid
        // bytes do not stop the read.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.onMalformedInput(CodingErrorAction.REPLACE);

        try (
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, decoder);
                BufferedReader fileStream = new BufferedReader(inputStreamReader)
        ) {
            // The line stream is lazy and the reader closes when this block exits, so the
            // transformer must consume the lines before it returns. An offset past the last line
            // gives an empty stream.
            return transformer.transformFileLines(fileStream.lines().skip(offset));
        }
    }
}
