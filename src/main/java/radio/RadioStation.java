/*
 * Holds one radio station's name, stream url, country, iso and genre as immutable strings. equals
 * and hashCode read the same five fields, so stations built from equal strings match as map keys
 * and set members.
 */
package radio;

import helpers.HashUtil;

import lang.Preconditions;

public final class RadioStation {
    public final String name;
    public final String url;
    public final String country;
    public final String iso;
    public final String genre;

    public RadioStation(String name, String url, String country, String iso, String genre) {
        this.name = name;
        this.url = url;
        this.country = country;
        this.iso = iso;
        this.genre = genre;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // Any object that is not a RadioStation, null included, is unequal; after this the fields
        // are compared in declaration order, stopping at the first mismatch.
        if (!(other instanceof RadioStation)) return false;
        
        if (!Preconditions.areEqual(this.name, ((RadioStation) other).name)) return false;
        if (!Preconditions.areEqual(this.url, ((RadioStation) other).url)) return false;
        if (!Preconditions.areEqual(this.country, ((RadioStation) other).country)) return false;
        if (!Preconditions.areEqual(this.iso, ((RadioStation) other).iso)) return false;
        if (!Preconditions.areEqual(this.genre, ((RadioStation) other).genre)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // name and genre are dereferenced directly, so both must be non-null here, while url,
        // country and iso pass through HashUtil.combine.
        int hash = this.name.hashCode() * 31;
        hash = HashUtil.combine(hash, 31, this.url);
        hash = HashUtil.combine(hash, 31, this.country);
        hash = HashUtil.combine(hash, 31, this.iso);
        // genre is added last with no further multiply by 31.
        return this.genre.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return HashUtil.appendTail(new StringBuilder("RadioStation(name=").append(this.name).append(", url=").append(this.url).append(", country=").append(this.country).append(", iso=").append(this.iso).append(", genre="), this.genre, ")");
    }
}
