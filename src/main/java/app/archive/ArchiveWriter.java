/*
 * Collects name and content pairs through addEntry in two parallel lists, then toBytes joins all
 * contents into one uncompressed folder stream and lays out the cabinet in one pass. It first sums
 * the sizes of the header, the folder record, the file records and the data blocks, then writes
 * each part little-endian into a buffer of exactly that size. The order of addEntry calls sets the
 * order of the file records and each file's offset in the folder stream.
 */
package app.archive;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A Microsoft Cabinet (.cab) file built in memory, the container that WinMSS imports: one
 * folder, its files stored without compression in data blocks of at most 32 KB.
 */
public class ArchiveWriter {
    /**
     * 32768 bytes, the largest data block the cabinet format allows.
     */
    public static final int BLOCK_SIZE = 0x8000;

    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<byte[]> contents = new ArrayList<>();

    public void addEntry(String name, byte[] data) {
        names.add(name);
        contents.add(data);
    }

    public byte[] toBytes() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            data.write(content, 0, content.length);
        }
        byte[] folderData = data.toByteArray();
        // Rounds up, so 70000 bytes give (70000 + 32767) / 32768 = 3 blocks and an empty folder
        // gives 0.
        int blocks = (folderData.length + BLOCK_SIZE - 1) / BLOCK_SIZE;

        int filesSize = 0;
        for (String name : names) {
            // Each file record has 16 fixed bytes, then the ASCII name and a zero terminator, so
            // "a.txt" takes 22 bytes.
            filesSize += 16 + name.getBytes(StandardCharsets.US_ASCII).length + 1;
        }
        int headerSize = 36;
        int folderSize = 8;
        int filesOffset = headerSize + folderSize;
        int dataOffset = filesOffset + filesSize;
        // Each data block adds an 8-byte header (checksum, compressed size, uncompressed size)
        // before its bytes.
        int total = dataOffset + blocks * 8 + folderData.length;

        // The buffer is sized exactly; any write beyond the computed total throws
        // BufferOverflowException.
        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // CFHEADER
        out.put(new byte[] { 'M', 'S', 'C', 'F' });
        // The zero ints here and below are the header's reserved fields; the others give the total
        // size and where the file records start.
        out.putInt(0);
        out.putInt(total);
        out.putInt(0);
        out.putInt(filesOffset);
        out.putInt(0);
        out.put((byte) 3);          // version 1.3
        // Minor version 3 comes before major version 1.
        out.put((byte) 1);
        out.putShort((short) 1);    // folders
        out.putShort((short) names.size());
        out.putShort((short) 0);    // flags
        out.putShort((short) 0);    // set id
        out.putShort((short) 0);    // cabinet number in the set
        // CFFOLDER
        out.putInt(dataOffset);
        // The block count is stored in 16 bits.
        out.putShort((short) blocks);
        out.putShort((short) 0);    // no compression
        // CFFILE entries
        Calendar now = Calendar.getInstance();
        // Packs a DOS date: years since 1980 from bit 9, month from bit 5 (Calendar months count
        // from 0, hence the +1) and the day in the low bits.
        short date = (short) (((now.get(Calendar.YEAR) - 1980) << 9) | ((now.get(Calendar.MONTH) + 1) << 5) | now.get(Calendar.DAY_OF_MONTH));
        // Seconds are halved because the DOS time keeps them in five bits, which hold 0 to 29.
        short time = (short) ((now.get(Calendar.HOUR_OF_DAY) << 11) | (now.get(Calendar.MINUTE) << 5) | (now.get(Calendar.SECOND) / 2));
        // Each file's start in the uncompressed folder stream; a running sum of the lengths before
        // it.
        int offset = 0;
        for (int i = 0; i < names.size(); i++) {
            out.putInt(contents.get(i).length);
            out.putInt(offset);
            out.putShort((short) 0);    // folder index
            out.putShort(date);
            out.putShort(time);
            out.putShort((short) 0x20); // archive attribute
            out.put(names.get(i).getBytes(StandardCharsets.US_ASCII));
            out.put((byte) 0);
            offset += contents.get(i).length;
        }
        // CFDATA blocks; a checksum of 0 means none is given
        for (int start = 0; start < folderData.length; start += BLOCK_SIZE) {
            // Only the last block may be shorter than BLOCK_SIZE.
            int length = Math.min(BLOCK_SIZE, folderData.length - start);
            out.putInt(0);
            out.putShort((short) length);
            // Stored data, so the compressed and uncompressed sizes are the same.
            out.putShort((short) length);
            out.put(folderData, start, length);
        }
        // Returns the buffer's backing array, which the writes have filled completely.
        return out.array();
    }
}
