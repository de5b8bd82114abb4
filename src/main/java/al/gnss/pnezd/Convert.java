/*
 * Converts a PNEZD CSV file (point, north, east, height, description) in metres from one of three
 * Albanian grid systems to another. `run` first strips a byte-order mark and guesses the delimiter
 * from the first line. It then streams every record through the parser, rewrites only the north
 * and east fields with the projected values, and writes the rows back out with the same delimiter.
 * The kind indexes 0 to 2 are shared by `NAMES`, `SUFFIX` and `grid`, and `Main` passes them in as
 * `from` and `to`.
 */
package al.gnss.pnezd;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import com.univocity.parsers.csv.UnescapedQuoteHandling;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public final class Convert {
    /**
     * The position in this array is the kind index. The same index selects the definition string
     * in `grid`, the file suffix in `SUFFIX` and the entries of `Main.PAIRS`.
     */
    static final String[] NAMES = {
        "KRGJSH 2010 · EPSG:6870",
        "WGS84 / UTM 34N · EPSG:32634",
        "ALB86 / Gauss-Krüger 4 · EPSG:2462"
    };
    static final String[] SUFFIX = {"KRGJSH2010", "UTM34N", "ALB86"};

    /**
     * Builds the system for a kind index from a proj4 parameter string, and appends `+units=m` so
     * inputs and outputs are metres. An index outside 0 to 2 throws
     * `ArrayIndexOutOfBoundsException`.
     */
    static CoordinateReferenceSystem grid(int kind) {
        String[] def = {
            "+proj=tmerc +lat_0=0 +lon_0=20 +k=1 +x_0=500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0",
            "+proj=utm +zone=34 +datum=WGS84",
            // Gauss–Krüger zone 4 me prefiks 4 milionë, sipas strukturës së Lindjes.
            "+proj=tmerc +lat_0=0 +lon_0=21 +k=1 +x_0=4500000 +y_0=0 +ellps=krass +towgs84=-44.183,-0.58,-38.489,2.3867,2.7072,-3.5196,-8.2703"
        };
        return new CRSFactory().createFromParameters(NAMES[kind], def[kind] + " +units=m");
    }

    /**
     * Accepts a decimal comma only when comma is not the delimiter. For example, with `;` the text
     * " 4567,12 " becomes 4567.12; with `,` as delimiter the same field would have to be quoted
     * and then fails to parse. Empty text throws `NumberFormatException`.
     */
    static double number(String text, char separator) {
        text = text.trim();
        if (separator != ',') text = text.replace(',', '.');
        double value = Double.parseDouble(text);
        // `Double.parseDouble` accepts the words NaN and Infinity, so they are rejected here as
        // well.
        if (Double.isNaN(value) || Double.isInfinite(value)) throw new NumberFormatException();
        return value;
    }

    /**
     * Looks only at the north and east columns, trimmed and case-insensitive, so " North , EASTING
     * " counts as a header. Callers must pass a row of at least three fields.
     */
    static boolean header(String[] row) {
        String north = row[1].trim().toLowerCase(Locale.ROOT);
        String east = row[2].trim().toLowerCase(Locale.ROOT);
        return Arrays.asList("n", "north", "northing", "veri").contains(north)
            && Arrays.asList("e", "east", "easting", "lindje").contains(east);
    }

    static int run(InputStream raw, OutputStream result, int from, int to) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(raw,
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)));
        // Marks one character so the stream can be rewound when the first character is not a
        // byte-order mark.
        in.mark(1);
        if (in.read() != 0xfeff) in.reset();
        // The loop below reads at most one character fewer than this mark limit, so the `reset`
        // after it always stays valid.
        in.mark(128 * 1024);
        char best = '\0';
        int[] counts = new int[3];
        char[] separators = {',', ';', '\t'};
        boolean quoted = false;
        for (int i = 0; i < 128 * 1024 - 1; i++) {
            int c = in.read();
            if (c < 0) break;
            // A doubled quote toggles twice, so delimiters and line breaks are ignored only inside
            // real quoted fields.
            if (c == '"') quoted = !quoted;
            if (!quoted && (c == '\n' || c == '\r')) {
                // Leading blank lines contain no delimiters and are skipped. The first line that
                // contains any delimiter ends the sniffing.
                if (counts[0] + counts[1] + counts[2] > 0) break;
            } else if (!quoted) for (int j = 0; j < separators.length; j++) if (c == separators[j]) counts[j]++;
        }
        in.reset();
        int[] order = {2, 1, 0};
        // Exactly four delimiters means five fields. Tab is tried first, then semicolon, then
        // comma. For example, "P1;4567890,12;456789,01;102,5;pus" counts four semicolons and three
        // commas, so `;` is chosen.
        for (int j : order) if (counts[j] == 4) { best = separators[j]; break; }
        if (best == '\0') throw new IOException(
            "Priten 5 fusha P,N,E,Z,D me ndarëse presje, pikëpresje ose tab.");

        CsvParserSettings settings = new CsvParserSettings();
        settings.getFormat().setDelimiter(best);
        settings.setLineSeparatorDetectionEnabled(true);
        settings.setIgnoreLeadingWhitespaces(false);
        settings.setIgnoreTrailingWhitespaces(false);
        settings.setReadInputOnSeparateThread(false);
        settings.setMaxCharsPerColumn(100_000);
        // Empty fields are read as "" rather than null, so `header` can trim them and `number`
        // rejects them with the record's number.
        settings.setNullValue("");
        settings.setEmptyValue("");
        // A stray quote makes `parseNext` throw outside the per-record catch, so that error leaves
        // `run` without a record number.
        settings.setUnescapedQuoteHandling(UnescapedQuoteHandling.RAISE_ERROR);
        CsvParser parser = new CsvParser(settings);

        CsvWriterSettings writerSettings = new CsvWriterSettings();
        // The output keeps the input's delimiter and always ends lines with CRLF.
        writerSettings.getFormat().setDelimiter(best);
        writerSettings.getFormat().setLineSeparator("\r\n");
        writerSettings.setIgnoreLeadingWhitespaces(false);
        writerSettings.setIgnoreTrailingWhitespaces(false);
        writerSettings.setNullValue("");
        writerSettings.setEmptyValue("");
        CsvWriter writer = new CsvWriter(new OutputStreamWriter(result, StandardCharsets.UTF_8),
            writerSettings);

        // The transform is created once and reused for every record.
        CoordinateTransform ct = new CoordinateTransformFactory()
            .createTransform(grid(from), grid(to));
        parser.beginParsing(in);
        int records = 0, points = 0;
        try {
            String[] row;
            while ((row = parser.parseNext()) != null) {
                records++;
                // The header row must also have exactly five fields.
                if (row.length != 5)
                    throw new IOException("Rekordi " + records + " ka " + row.length + " fusha. Priten 5.");
                // Only the first record can be treated as a header, and it is copied through
                // unchanged.
                if (records == 1 && header(row)) {
                    writer.writeRow(row);
                    continue;
                }
                try {
                    double y = number(row[1], best), x = number(row[2], best);
                    // North must be between 0 and 10,000,000. East must be between 100,000 and
                    // 900,000, or between 4,100,000 and 4,900,000 for source kind 2. For example,
                    // an ALB86 east of 450,000 is rejected because it lacks the 4 million prefix.
                    if (y < 0 || y > 10_000_000 || x < (from == 2 ? 4_100_000 : 100_000)
                        || x > (from == 2 ? 4_900_000 : 900_000))
                        throw new IllegalArgumentException();
                    // The coordinate is built as (east, north), so `p.x` is the new east and `p.y`
                    // the new north. Z and the description stay untouched.
                    ProjCoordinate p = ct.transform(new ProjCoordinate(x, y), new ProjCoordinate());
                    row[1] = String.format(Locale.US, "%.3f", p.y);
                    row[2] = String.format(Locale.US, "%.3f", p.x);
                } catch (RuntimeException error) {
                    throw new IOException("Kontrollo Veriun dhe Lindjen në rekordin " + records + ".");
                }
                writer.writeRow(row);
                points++;
            }
            // An empty file or a header-only file is an error. The writer is flushed but not
            // closed, because the caller owns and closes the output stream.
            if (points == 0) throw new IOException("CSV nuk përmban pika.");
            writer.flush();
            return points;
        } finally {
            parser.stopParsing();
        }
    }
}
