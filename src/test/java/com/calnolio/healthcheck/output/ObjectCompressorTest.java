package com.calnolio.healthcheck.output;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;

import net.jpountz.lz4.LZ4FrameInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ObjectCompressorTest {

    @Test
    void outputDecompressesBackToTheJson() throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode json = mapper.readTree("[{\"Computer\":{\"Memory\":123},\"text\":\"ä ö ü\"}]");

        final byte[] compressed = new ObjectCompressor().compressObject(json);

        assertEquals(json, mapper.readTree(new LZ4FrameInputStream(new ByteArrayInputStream(compressed))));
    }
}
