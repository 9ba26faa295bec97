/*
 * Builds small documents in memory with each format's library and returns them base64-encoded.
 * PDF, DOCX and the .doc resource carry the fixed CREATED and MODIFIED dates, and XLS, PPT and PNG
 * carry none. The JPEG gets its dates from a hand-built EXIF segment.
 */
package com.renbevia.DocProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Builds the documents that the tests read, as base64.
 */
final class TestFiles {

    /**
     * Both are whole seconds in UTC, so they survive the second-precision date format used in the
     * JSON.
     */
    static final Date CREATED = utc(2024, Calendar.JANUARY, 15, 10, 30, 0);
    static final Date MODIFIED = utc(2024, Calendar.FEBRUARY, 20, 12, 0, 0);

    private TestFiles() {
    }

    static Date utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds and the other fields taken from the current time;
        // without it the Date would carry the current milliseconds and fail equality checks.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }

    static String pdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            created.setTime(CREATED);
            Calendar modified = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            modified.setTime(MODIFIED);
            document.getDocumentInformation().setCreationDate(created);
            document.getDocumentInformation().setModificationDate(modified);
            document.save(out);
            return base64(out.toByteArray());
        }
    }

    static String docx() throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.createParagraph().createRun().setText("Hello");
            // The dates go into the package's core properties, which is where the DOCX case is
            // expected to find them.
            document.getPackage().getPackageProperties().setCreatedProperty(Optional.of(CREATED));
            document.getPackage().getPackageProperties().setModifiedProperty(Optional.of(MODIFIED));
            document.write(out);
            return base64(out.toByteArray());
        }
    }

    /**
     * One cell here and one slide below make valid files without setting any document dates.
     */
    static String xls() throws Exception {
        try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.createSheet("Sheet1").createRow(0).createCell(0).setCellValue("Hello");
            workbook.write(out);
            return base64(out.toByteArray());
        }
    }

    static String ppt() throws Exception {
        try (HSLFSlideShow slideShow = new HSLFSlideShow(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            slideShow.createSlide();
            slideShow.write(out);
            return base64(out.toByteArray());
        }
    }

    static String doc() throws Exception {
        // The .doc comes from the test resource dated.doc on the classpath.
        try (var in = TestFiles.class.getResourceAsStream("/dated.doc")) {
            return base64(in.readAllBytes());
        }
    }

    static String png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return base64(out.toByteArray());
    }

    /**
     * A JPEG with an EXIF segment holding DateTimeOriginal and DateTimeDigitized.
     */
    static String jpegWithExif(String original, String digitized) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();

        // Exactly 96 bytes. The 8-byte header comes first. IFD0 takes 2 + 12 + 4 bytes and ends at
        // 26. The sub-IFD takes 2 + 2 × 12 + 4 bytes and ends at 56. The two 20-byte dates then
        // end at 96.
        ByteBuffer tiff = ByteBuffer.allocate(96);
        // MM marks big-endian data, which matches ByteBuffer's default byte order; 42 is the TIFF
        // marker and 8 the offset of IFD0.
        tiff.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
        // IFD0 at 8: one entry pointing to the Exif sub-IFD at 26
        tiff.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        // Exif sub-IFD at 26: two ASCII dates of 20 bytes, stored at 56 and 76
        tiff.putShort((short) 2);
        // Type 2 is ASCII, and the count of 20 covers 19 characters plus the NUL added below. The
        // date arguments are therefore expected in the 19-character EXIF form that fills each
        // slot.
        tiff.putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(56);
        tiff.putShort((short) 0x9004).putShort((short) 2).putInt(20).putInt(76);
        tiff.putInt(0);
        tiff.put((original + "\0").getBytes(StandardCharsets.US_ASCII));
        tiff.put((digitized + "\0").getBytes(StandardCharsets.US_ASCII));

        byte[] exifHeader = "Exif\0\0".getBytes(StandardCharsets.US_ASCII);
        // The APP1 length counts its own two length bytes, the six-byte Exif header and the TIFF
        // data, 2 + 6 + 96 = 104, but not the marker.
        int length = 2 + exifHeader.length + tiff.capacity();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The segment goes right after the SOI marker, and the rest of the encoded image follows
        // unchanged.
        out.write(image, 0, 2); // SOI
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
        out.write(exifHeader);
        out.write(tiff.array());
        out.write(image, 2, image.length - 2);
        return base64(out.toByteArray());
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
