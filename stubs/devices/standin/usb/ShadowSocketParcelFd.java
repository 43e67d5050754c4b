/*
 * Stand-in for an accessory's descriptor, for runs and tests: a ParcelFileDescriptor that stands
 * for one end of a connected socket, read and written through its file descriptor. Closing it
 * shuts the socket down, which ends a read that blocks on it.
 */
package standin.usb;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFd extends ShadowParcelFileDescriptor {
    private static final Map<ParcelFileDescriptor, Socket> SOCKETS = new ConcurrentHashMap<ParcelFileDescriptor, Socket>();

    @RealObject
    private ParcelFileDescriptor real;

    static void attach(ParcelFileDescriptor fd, Socket socket) {
        SOCKETS.put(fd, socket);
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        Socket socket = SOCKETS.get(real);
        if (socket == null) {
            return super.getFileDescriptor();
        }
        try {
            Field impl = Socket.class.getDeclaredField("impl");
            impl.setAccessible(true);
            Method fd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            fd.setAccessible(true);
            return (FileDescriptor) fd.invoke(impl.get(socket));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        Socket socket = SOCKETS.remove(real);
        if (socket != null) {
            socket.shutdownInput();
            socket.close();
        }
        super.close();
    }
}
