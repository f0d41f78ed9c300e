// Stand-in for Google+'s Person model (Play services are not served here): a profile with an id,
// a name and an image.
package com.google.android.gms.plus.model.people;

/**
 * Person, Name and Image are constructible classes here, while in Google Play services they are
 * interfaces.
 */
public class Person {
    private final String id;
    private final Name name;
    private final Image image;

    public Person(String id, String givenName, String imageUrl) {
        this.id = id;
        this.name = new Name(givenName);
        this.image = imageUrl == null ? null : new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public boolean hasImage() {
        return image != null;
    }

    public Image getImage() {
        return image;
    }

    public static class Name {
        private final String givenName;

        public Name(String givenName) {
            this.givenName = givenName;
        }

        public String getGivenName() {
            return givenName;
        }
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
