/*
 * Identifies a contributor by userid alone: equals and hashCode ignore the name and the image.
 */
package flipboard.model;

/** A person who can flip into a magazine. */
public class Contributor {
    public String userid;
    public String name;
    public String imageURL;

    public String getUserid() { return userid; }
    public String getName() { return name; }
    public String getImageURL() { return imageURL; }

    @Override
    public boolean equals(Object o) {
        // Equality needs a non-null userid on this object; the name and image are never compared.
        return o instanceof Contributor && userid != null && userid.equals(((Contributor) o).userid);
    }

    @Override
    public int hashCode() {
        // A null userid hashes to 0, which stays consistent with equals.
        return userid != null ? userid.hashCode() : 0;
    }
}
