/*
 * Describes one available app update: version code, version name, apk download url, release notes
 * and whether installing it is mandatory, compared by value over all five.
 */
package update;

import helpers.HashUtil;

import java.util.List;

public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String apkUrl;
    /**
     * Only the constructor assigns this, always from a List, so equality and hashing use that
     * list's own equals and hashCode.
     */
    public final Object notes; // List
    public final boolean mandatory;

    public UpdateInfo(long versionCode, String versionName, String apkUrl, List notes, boolean mandatory) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.notes = notes;
        this.mandatory = mandatory;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateInfo)) return false;
        
        if (this.versionCode != ((UpdateInfo) other).versionCode) return false;
        // versionName, apkUrl and notes are dereferenced on this side, so they must be non-null; a
        // null field on the other side compares unequal.
        if (!this.versionName.equals(((UpdateInfo) other).versionName)) return false;
        if (!this.apkUrl.equals(((UpdateInfo) other).apkUrl)) return false;
        if (!this.notes.equals(((UpdateInfo) other).notes)) return false;
        if (this.mandatory != ((UpdateInfo) other).mandatory) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Seeds from the version code, e.g. versionCode 5 gives 5 * 31 = 155.
        int hash = Long.hashCode(this.versionCode) * 31;
        hash = HashUtil.combine(hash, 31, this.versionName);
        hash = HashUtil.combine(hash, 31, this.apkUrl);
        hash = (hash + this.notes.hashCode()) * 31;
        hash += Boolean.hashCode(this.mandatory);
        return hash;
    }

    @Override
    public final String toString() {
        // The output prefix is Info, followed by each field in declaration order.
        return "Info(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", apkUrl=" + this.apkUrl + ", notes=" + this.notes + ", mandatory=" + this.mandatory + ")";
    }
}
