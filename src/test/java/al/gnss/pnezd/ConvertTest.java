/*
 * Checks the CSV point converter through its stream entry point: coordinates projected between
 * each pair of the three systems, the text form of input carried to output, and the error message
 * for each kind of bad input. Every case feeds a UTF-8 string in and reads the UTF-8 output back.
 */
package al.gnss.pnezd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;

public class ConvertTest {
    /**
     * Returns the whole output as one string; from and to are the source and target system
     * indices, passed straight to Convert.run.
     */
    static String run(String csv, int from, int to) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Convert.run(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), out, from, to);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Any target other than the source will do, because these errors come from reading input:
     * source 0 gets target 1 and every other source gets 0. Only the thrown message is returned.
     */
    static String error(String csv, int from) {
        return assertThrows(IOException.class, () -> run(csv, from, from == 0 ? 1 : 0)).getMessage();
    }

    // Figures from PROJ 9.1.1's cs2cs for the same definitions: from, to, east, north in, east,
    // north out.
    @Test public void projectsEachDirection() throws IOException {
        double[][] cases = {
            {0, 1, 420000.456, 4580000.123, 336375.099, 4579572.920},
            {1, 0, 336375.099, 4579572.920, 420000.456, 4580000.123},
            {0, 2, 420000.456, 4580000.123, 4336439.850, 4581536.763},
            {1, 2, 400000, 4600000, 4400090.711, 4601972.155},
            {2, 0, 4400000, 4550000, 483906.792, 4549202.496},
            {2, 1, 4400000, 4550000, 399909.345, 4548049.043}};
        for (double[] c : cases) {
            // Rows are P,N,E,Z,D, so north (c[3]) comes before east (c[2]), with three decimals to
            // match the figures. The row string doubles as the assertion message, so a failing
            // case names itself.
            String row = String.format(Locale.US, "P1,%.3f,%.3f,0,x", c[3], c[2]);
            // Each record in the output ends with CRLF, even a single row given without a trailing
            // newline.
            String expected = String.format(Locale.US, "P1,%.3f,%.3f,0,x\r\n", c[5], c[4]);
            assertEquals(row, expected, run(row, (int) c[0], (int) c[1]));
        }
    }

    @Test public void keepsTheFileForm() throws IOException {
        // A leading byte order mark is dropped and the header and semicolon separator are kept.
        // Decimal commas in N and E come back as points with three decimals, while Z is copied as
        // written, here 102,5.
        assertEquals("Pika;Veri;Lindje;Z;Përshkrimi\r\nP1;4579572.920;336375.099;102,5;pus\r\n",
            run("\uFEFFPika;Veri;Lindje;Z;Përshkrimi\nP1;4580000,123;420000,456;102,5;pus\n", 0, 1));
        // A tab-separated row with no final newline still gets CRLF, and the comma inside the
        // description survives because tab is the separator.
        assertEquals("P1\t4579572.920\t336375.099\t7\tmur, gur\r\n",
            run("P1\t4580000.123\t420000.456\t7\tmur, gur", 0, 1));
    }

    @Test public void reportsEachError() {
        assertEquals("Priten 5 fusha P,N,E,Z,D me ndarëse presje, pikëpresje ose tab.",
            error("P1,4580000,420000\n", 0));
        // Records are counted from 1. An empty north, a NaN in the second row, a negative north
        // and an easting of 450000 from system 2 are each refused; system 2 eastings lie near
        // 4400000 in the cases above.
        assertEquals("Kontrollo Veriun dhe Lindjen në rekordin 1.", error("P1,,420000,0,x", 0));
        assertEquals("Kontrollo Veriun dhe Lindjen në rekordin 2.",
            error("P1,4580000,420000,0,x\nP2,NaN,420000,0,x", 0));
        assertEquals("Kontrollo Veriun dhe Lindjen në rekordin 1.", error("P1,-1,420000,0,x", 0));
        assertEquals("Kontrollo Veriun dhe Lindjen në rekordin 1.", error("P1,4580000,450000,0,x", 2));
        // A header with no point rows gets its own message rather than a coordinate error.
        assertEquals("CSV nuk përmban pika.", error("P,N,E,Z,D\n", 0));
    }
}
