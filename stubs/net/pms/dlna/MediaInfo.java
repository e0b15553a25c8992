/*
 * Stand-in for the media server's reader of media streams and tags (the host is not served
 * anywhere). It does the real work through JNA on the MediaInfo library, libmediainfo.so.0 from
 * Debian's libmediainfo0v5, calling its wide-character C API.
 */
package net.pms.dlna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class MediaInfo {

    /**
     * The stream kinds the plug-in asks for, with the library's own numbers for them.
     */
    public enum StreamType {
        General(0), Video(1), Audio(2), Image(5);

        private final int kind;

        StreamType(int kind) {
            this.kind = kind;
        }
    }

    private interface MediaInfoLibrary extends Library {
        MediaInfoLibrary INSTANCE = Native.load("libmediainfo.so.0", MediaInfoLibrary.class);
        int INFO_TEXT = 1;
        int INFO_NAME = 0;

        Pointer MediaInfo_New();

        long MediaInfo_Open(Pointer handle, WString file);

        Pointer MediaInfo_Get(Pointer handle, int streamKind, long streamNumber, WString parameter,
                int infoKind, int searchKind);

        void MediaInfo_Close(Pointer handle);
    }

    private final Pointer handle = MediaInfoLibrary.INSTANCE.MediaInfo_New();

    public long Open(String file) {
        return MediaInfoLibrary.INSTANCE.MediaInfo_Open(handle, new WString(file));
    }

    /**
     * The text value of a parameter of a stream, "" when the stream or the parameter is absent.
     */
    public String Get(StreamType streamType, int streamNumber, String parameter) {
        Pointer value = MediaInfoLibrary.INSTANCE.MediaInfo_Get(handle, streamType.kind, streamNumber,
                new WString(parameter), MediaInfoLibrary.INFO_TEXT, MediaInfoLibrary.INFO_NAME);
        return value == null ? "" : value.getWideString(0);
    }

    public void Close() {
        MediaInfoLibrary.INSTANCE.MediaInfo_Close(handle);
    }
}
