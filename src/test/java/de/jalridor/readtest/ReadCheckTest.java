package de.jalridor.readtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ReadCheckTest {
    @Test public void recordNames() {
        assertTrue(ReadCheck.isRecord("FLY001.DAT"));
        assertTrue(ReadCheck.isRecord("a.dat"));
        assertFalse(ReadCheck.isRecord(".dat"));
        assertTrue(ReadCheck.isRecord("DJIFlightRecord_2024-05-01_[10-00-00].TXT"));
        assertFalse(ReadCheck.isRecord("djiflightrecord_2024-05-01_[10-00-00].txt"));
        assertFalse(ReadCheck.isRecord("notes.txt"));
        assertFalse(ReadCheck.isRecord(null));
    }

    @Test public void digestRefusesEmptyOrChangedFiles() {
        assertThrows(IOException.class, () -> ReadCheck.digest(new ByteArrayInputStream(new byte[0]), 0));
        IOException changed = assertThrows(IOException.class, () -> ReadCheck.digest(new ByteArrayInputStream(new byte[10]), 11));
        assertEquals("Dateigroesse hat sich geaendert oder Datei ist leer", changed.getMessage());
        assertThrows(IOException.class, () -> ReadCheck.digest(null, 1));
    }
}
