/*
 * Replacement for the camera maker's library (com.via.vpailib), which no registry serves: tags a
 * JPEG as an equirectangular panorama with the XMP (GPano) fields that viewers read.
 */
package com.via.vpailib.mediarecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JpegInsertTag {
    private static final String XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0";

    /**
     * Writes the panorama XMP segment after the JPEG's start marker, and after its JFIF APP0
     * segment where it has one; width and height are the full image's.
     */
    public void repalcePanoTag(String path, int width, int height) throws IOException {
        File file = new File(path);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("not a JPEG: " + path);
        }
        String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"equirectangular\" GPano:UsePanoramaViewer=\"True\""
                + " GPano:FullPanoWidthPixels=\"" + width + "\" GPano:FullPanoHeightPixels=\"" + height + "\""
                + " GPano:CroppedAreaImageWidthPixels=\"" + width + "\" GPano:CroppedAreaImageHeightPixels=\"" + height + "\""
                + " GPano:CroppedAreaLeftPixels=\"0\" GPano:CroppedAreaTopPixels=\"0\"/></rdf:RDF></x:xmpmeta>";
        byte[] body = (XMP_NAMESPACE + xmp).getBytes(StandardCharsets.UTF_8);
        int at = 2;
        if (jpeg.length > 5 && (jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            at += 2 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + body.length + 4);
        out.write(jpeg, 0, at);
        out.write(0xFF);
        out.write(0xE1);
        out.write((body.length + 2) >> 8);
        out.write((body.length + 2) & 0xFF);
        out.write(body);
        out.write(jpeg, at, jpeg.length - at);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            out.writeTo(fos);
        } finally {
            fos.close();
        }
    }
}
