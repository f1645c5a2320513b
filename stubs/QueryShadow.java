/*
 * Part of the storage stand-in: Robolectric's ContentResolver hands the 5-argument query to the
 * provider, which DocumentsProvider refuses; this shadow passes it on in the Bundle form instead, as
 * Android's ContentResolver does. robolectric.properties installs it.
 */
package stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class QueryShadow extends ShadowContentResolver {
    @RealObject private ContentResolver resolver;

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return resolver.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null);
    }
}
