/*
 * Exposes a Jackson JsonGenerator as a Writer, so that text written through it becomes one JSON
 * string value. The constructor opens the string and close ends it. In between, each write escapes
 * backslash, quote, newline and other control characters and sends everything through raw writes
 * that skip the generator's own escaping. Callers write a field name on the generator, create this
 * writer, write text, then call close before writing anything further on the generator.
 */
package report;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.json.JsonWriteContext;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * JSON-compatible Writer implementation
 */
public class JsonStringWriter extends Writer implements Closeable
{
    /**
     * Held for the whole lifetime of this writer. It is used only through raw writes and flushes,
     * and is never closed here.
     */
    public JsonGenerator out;

    public JsonStringWriter(JsonGenerator out) throws IOException
    {
        this.out = out;
        ((JsonWriteContext) out.getOutputContext()).writeValue();
        this.out.writeRaw(':');
        this.out.writeRaw('"');
    }

    @Override
    public void close() throws IOException
    {
        // Writes only the closing quote and flushes. The generator stays open for further output.
        out.writeRaw('"');
        out.flush();
    }

    @Override
    public void write(char[] chars, int offset, int length) throws IOException
    {
        // The marker is the start of the pending run of unescaped characters, so plain runs go out
        // in single raw writes. For example, a"b writes a, then \", then b.
        int marker = offset;
        int end = offset + length;

        for (int i=offset; i < end; i++)
        {
            char c = chars[i];

            // Backslash, double quote and newline get their short escapes, the other chars below
            // U+0020 a four-hex-digit Unicode escape. Every other char passes through unchanged.
            switch (c)
            {
                case '\\':
                    if (i > marker)
                    {
                        out.writeRaw(chars, marker, i - marker);
                    }
                    out.writeRaw('\\');
                    out.writeRaw('\\');
                    marker = i + 1;
                    break;

                case '"':
                    if (i > marker)
                    {
                        out.writeRaw(chars, marker, i - marker);
                    }
                    out.writeRaw('\\');
                    out.writeRaw('"');
                    marker = i + 1;
                    break;

                case '\n':
                    if (i > marker)
                    {
                        out.writeRaw(chars, marker, i - marker);
                    }
                    out.writeRaw('\\');
                    out.writeRaw('n');
                    marker = i + 1;
                    break;

                default:
                    if (c < 0x20)
                    {
                        if (i > marker)
                        {
                            out.writeRaw(chars, marker, i - marker);
                        }
                        out.writeRaw(String.format("\\u%04x", (int) c));
                        marker = i + 1;
                    }
                    break;
            }
        }

        // Sends the trailing run left after the last escaped character, or the whole input if
        // nothing needed escaping.
        if (marker < end)
        {
            out.writeRaw(chars, marker, end - marker);
        }
    }

    @Override
    public void flush() throws IOException
    {
        // Flushes the generator without writing the closing quote.
        out.flush();
    }
}
