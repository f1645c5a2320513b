/*
 * Stand-in for the phone's storage provider, which Robolectric lacks: a DocumentsProvider backed by
 * a folder of this machine, with only the calls that the app makes. register() installs it and
 * hands back the tree Uri that the system's folder picker would; document() gives a file's Uri as
 * the document picker would. "w" does not truncate here.
 */
package stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

public final class StorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "stubs.storage";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE};
    private File root;

    /** Registers the provider over folder and returns the folder's tree Uri. */
    public static Uri register(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageProvider.class).create(info).get().root = folder;
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    /** The Uri of a file under the folder, such as "a/b.bin". */
    public static Uri document(String relative) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "root/" + relative);
    }

    @Override public boolean onCreate() { return true; }

    private File file(String id) throws FileNotFoundException {
        File file = id.equals("root") ? root : id.startsWith("root/") ? new File(root, id.substring(5)) : null;
        if (file == null || !file.exists()) throw new FileNotFoundException("文档不存在：" + id);
        return file;
    }

    private MatrixCursor cursor(String[] projection) {
        return new MatrixCursor(projection == null ? COLUMNS : projection);
    }

    private void row(MatrixCursor cursor, String id) throws FileNotFoundException {
        File file = file(id);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    /**
     * Gives a cursor with no rows, so the stub reports no roots at all, unlike Android's storage
     * providers, which list theirs.
     */
    @Override public Cursor queryRoots(String[] projection) {
        return cursor(projection);
    }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = cursor(projection);
        row(cursor, id);
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = cursor(projection);
        String[] names = file(parentId).list();
        if (names != null) for (String name : names) row(cursor, parentId + "/" + name);
        return cursor;
    }

    @Override public boolean isChildDocument(String parentId, String id) {
        return id.startsWith(parentId + "/");
    }

    @Override public String createDocument(String parentId, String mime, String name)
            throws FileNotFoundException {
        File created = new File(file(parentId), name);
        // An existing name fails here, whereas Android's file-system provider picks a free name
        // such as "a (1).bin".
        if (created.exists()) throw new FileNotFoundException("已存在：" + name);
        if (Document.MIME_TYPE_DIR.equals(mime)) {
            if (!created.mkdir()) throw new FileNotFoundException("无法创建：" + name);
        } else try {
            new FileOutputStream(created).close();
        } catch (IOException e) {
            throw new FileNotFoundException("无法创建：" + name);
        }
        return parentId + "/" + name;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String renameDocument(String id, String name) throws FileNotFoundException {
        File file = file(id), renamed = new File(file.getParentFile(), name);
        if (renamed.exists() || !file.renameTo(renamed)) throw new FileNotFoundException("无法改名：" + name);
        return id.substring(0, id.lastIndexOf('/') + 1) + name;
    }

    @Override public void deleteDocument(String id) throws FileNotFoundException {
        // File.delete fails on a folder that still holds files, whereas Android's file-system
        // provider deletes the contents first.
        if (!file(id).delete()) throw new FileNotFoundException("无法删除：" + id);
    }
}
