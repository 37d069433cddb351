// Replacement for the city's REST API, used by tests and the start example: small helpers for the
// files the server serves — placeholder PNG pictures drawn from a colour (seed photos, avatars,
// the city's logo), a one-page PDF written by hand, and content types by file name.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the bytes for served files. placeholderPng fills a colour (a fixed default when the text
 * is not hex) and adds a lighter centre disc and a darker bottom band. It writes RGB rows, each
 * led by filter byte 0, deflates them, and wraps them in the signature and IHDR, IDAT and IEND
 * chunks, each with its length and a CRC32 of type and data. simplePdf appends five objects and
 * records each one's ISO-8859-1 byte offset as it goes, then builds the xref table and trailer
 * from those offsets; pdfEscape turns characters outside 32..126 into '?'. contentTypeFor,
 * extensionFor and html map file names, leading bytes or text for responses.
 */
final class Media {

    private Media() {
    }

    /**
     * A PNG of the given size filled with the colour ("#RRGGBB" or "RRGGBB"), with a lighter disc
     * in the middle and a darker band at the bottom. Encoded by hand (zlib + CRC32), so no AWT is
     * needed.
     */
    static byte[] placeholderPng(String colour, int width, int height) {
        int base = parseColour(colour);
        int light = mix(base, 0xFFFFFF, 0.45);
        int dark = mix(base, 0x000000, 0.35);
        int cx = width / 2;
        int cy = height / 2;
        int r = Math.min(width, height) / 4;
        int band = Math.max(2, height / 8);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                int c = base;
                if (y >= height - band) {
                    c = dark;
                } else if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) {
                    c = light;
                }
                raw.write((c >> 16) & 0xFF);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(compressed)) {
            z.write(raw.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode a PNG", e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.writeBytes("PNG\r\n".getBytes(StandardCharsets.ISO_8859_1));
        png.write(0x1A);
        png.write('\n');
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(8); // bit depth
        ihdr.write(2); // colour type: truecolour
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static int mix(int c, int with, double amount) {
        int r = (int) Math.round(((c >> 16) & 0xFF) * (1 - amount) + ((with >> 16) & 0xFF) * amount);
        int g = (int) Math.round(((c >> 8) & 0xFF) * (1 - amount) + ((with >> 8) & 0xFF) * amount);
        int b = (int) Math.round((c & 0xFF) * (1 - amount) + (with & 0xFF) * amount);
        return (r << 16) | (g << 8) | b;
    }

    private static int parseColour(String colour) {
        String c = colour == null ? "" : colour.trim();
        if (c.startsWith("#")) {
            c = c.substring(1);
        }
        try {
            return Integer.parseInt(c, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0x1F6FB2;
        }
    }

    /** A valid one-page PDF (PDF 1.4, Helvetica) showing the given lines. */
    static byte[] simplePdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder();
        text.append("BT /F1 20 Tf 72 720 Td (").append(pdfEscape(title)).append(") Tj ET\n");
        int y = 690;
        for (String line : lines) {
            text.append("BT /F1 12 Tf 72 ").append(y).append(" Td (").append(pdfEscape(line)).append(") Tj ET\n");
            y -= 18;
        }
        byte[] stream = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
                + "/Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1)
                + "endstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfEscape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                b.append('?');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Content type from a file name's extension. */
    static String contentTypeFor(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".webp")) {
            return "image/webp";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (n.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /** An extension for uploaded bytes: from the client's file name, else sniffed, else ".jpg". */
    static String extensionFor(String fileName, byte[] bytes) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (ext.matches("[a-z0-9]{1,5}")) {
                    return "." + ext;
                }
            }
        }
        if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return ".png";
        }
        if (bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return ".gif";
        }
        return ".jpg";
    }

    /** Escapes text for HTML and turns line breaks into &lt;br&gt;. */
    static String html(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\n':
                    b.append("<br>");
                    break;
                case '\r':
                    break;
                default:
                    b.append(c);
            }
        }
        return b.toString();
    }
}
