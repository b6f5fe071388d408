// Stand-in for androidx.core.content.FileProvider (androidx is not served by Maven Central):
// only getUriForFile, which answers the content:// Uri of a file under the given authority.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = context.getFilesDir().getPath();
        String path = file.getPath().startsWith(root) ? file.getPath().substring(root.length()) : file.getPath();
        return new Uri.Builder().scheme("content").authority(authority).path(path).build();
    }
}
