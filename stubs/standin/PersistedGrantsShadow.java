package standin;

import android.content.ContentResolver;
import android.content.UriPermission;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host correction for Robolectric: its content resolver hands out its live list of persisted
 * grants, while a device hands out a copy, so the app may release grants while walking the list.
 */
@Implements(ContentResolver.class)
public class PersistedGrantsShadow extends ShadowContentResolver {
    @Implementation
    @Override protected List<UriPermission> getPersistedUriPermissions() {
        return new ArrayList<>(super.getPersistedUriPermissions());
    }
}
