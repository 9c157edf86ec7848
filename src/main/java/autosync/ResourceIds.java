/*
 * Exposes the sync information and sync title string resource ids as constants.
 */
package autosync;

public final class ResourceIds {
    public static final int syncInformationId = R.string.sync_information;
    public static final int syncTitleId = R.string.sync_title;
}
