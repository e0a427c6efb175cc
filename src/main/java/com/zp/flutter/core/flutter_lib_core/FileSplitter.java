/*
 * Splits a file into temporary chunk files under the cache directory and returns their paths in
 * order. splitFile works out where each chunk ends and calls writeChunk, which copies the bytes
 * from the given offset up to that end. writeChunk returns the file position it stopped at, and
 * that position becomes the next chunk's start offset, so consecutive chunks neither overlap nor
 * leave gaps.
 */
package com.zp.flutter.core.flutter_lib_core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FileSplitter {

    public static List<String> splitFile(Context context, File sourceFile, long chunkSize) {
        List<String> paths = new ArrayList<>();
        try {
            RandomAccessFile srcFile = new RandomAccessFile(sourceFile, "r");
            long length = srcFile.length();
            // A file shorter than one chunk is not split and yields null, while an I/O failure
            // later on returns whatever paths were collected so far.
            if (length < chunkSize) {
                srcFile.close();
                return null;
            }
            long offset = 0;
            // For example, a 2500-byte file with chunkSize 1000 gives ceil(2.5) = 3 chunks, which
            // end at 1000, 2000 and 2500.
            int chunkNumber = (int) Math.ceil((double) length / chunkSize);
            for (int i = 0; i < chunkNumber; i++) {
                long end;
                if (i == chunkNumber - 1) {
                    // 最后一个分块
                    end = length;
                } else {
                    // The product is computed as a long because chunkSize is long.
                    end = (i + 1) * chunkSize;
                }
                String parent = DeviceUtils.getCacheDir(context) + "/splitFile/";
                if (!new File(parent).exists()) {
                    new File(parent).mkdirs();
                }

                // 分块序号保证同一毫秒内生成的文件名不重复
                String destFile = parent + System.currentTimeMillis() + "_" + i + ".tmp";
                offset = writeChunk(sourceFile, destFile, offset, end);
                paths.add(destFile);
            }
            srcFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return paths;
    }

    private static long writeChunk(File sourceFile, String destFile, long offset, long end) {
        long position = 0L;
        try {
            RandomAccessFile srcFile = new RandomAccessFile(sourceFile, "r");
            RandomAccessFile dstFile = new RandomAccessFile(new File(destFile), "rw");
            byte[] tmp = new byte[1024];
            srcFile.seek(offset);
            while (srcFile.getFilePointer() < end) {
                // Each read is capped at the bytes left before end, so the last read of a chunk
                // stops exactly on its boundary.
                int len = srcFile.read(tmp, 0, (int) Math.min(tmp.length, end - srcFile.getFilePointer()));
                if (len == -1) {
                    break;
                }
                dstFile.write(tmp, 0, len);
            }
            // The position reached is returned as the next chunk's offset; if opening or copying
            // throws, 0 is returned instead.
            position = srcFile.getFilePointer();
            srcFile.close();
            dstFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }
}
