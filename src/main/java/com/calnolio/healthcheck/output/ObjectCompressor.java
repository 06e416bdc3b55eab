/*
 * Serializes any object to JSON bytes with Jackson and compresses them as one LZ4 frame with 256
 * KB blocks, independent blocks and a content checksum. Any failure is logged and gives a null
 * result, so callers have to check for null.
 */
package com.calnolio.healthcheck.output;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;

import ln.base_data.text.Text;
import ln.base_log.Logger;

import net.jpountz.lz4.LZ4FrameOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectCompressor {
    private final ObjectMapper objectMapper;
    public ObjectCompressor() {
        this.objectMapper = new ObjectMapper();
    }

    @Nullable
    public byte[] compressObject(@NotNull Object object) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] targetObjectBytes = this.objectMapper.writeValueAsBytes(object);
            try (LZ4FrameOutputStream lz4Out = new LZ4FrameOutputStream(out, LZ4FrameOutputStream.BLOCKSIZE.SIZE_256KB,
                    LZ4FrameOutputStream.FLG.Bits.BLOCK_INDEPENDENCE, LZ4FrameOutputStream.FLG.Bits.CONTENT_CHECKSUM)) {
                // The inner stream is closed before toByteArray so the frame's end mark and
                // checksum are already in out.
                lz4Out.write(targetObjectBytes);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Logger.fatal(Text.safeValueOf(String.format("Error compressing object of type %s", object.getClass())), e);
            return null;
        }
    }
}
