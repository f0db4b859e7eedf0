/*
 * Wraps one served file. The constructor snapshots its bytes, replace() rewrites the file with the
 * text substituted, and close() writes the snapshot back, so try-with-resources limits the change
 * to one block.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A change to a file that the local server serves, undone on close. */
public final class ServerData implements AutoCloseable {

    private final File file;
    private final byte[] original;

    private ServerData(File file) throws IOException {
        this.file = file;
        this.original = Files.readAllBytes(file.toPath());
    }

    /** Replaces the text in the served file at path (under the server's data folder) until close. */
    public static ServerData replace(String path, String text, String replacement) throws IOException {
        ServerData data = new ServerData(Host.serverFile(path));
        String content = new String(data.original, StandardCharsets.UTF_8);
        // Fails fast when the text is absent, so a test cannot pass while changing nothing.
        if (!content.contains(text)) {
            throw new AssertionError(path + " has no " + text);
        }
        // Every occurrence is replaced, not just the first. The content is decoded and written as
        // UTF-8.
        Files.write(data.file.toPath(), content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        return data;
    }

    @Override
    public void close() throws IOException {
        Files.write(file.toPath(), original);
    }
}
