// Stand-in for Google Play services' Google+ Person: a plain profile value.
// A run or test builds one and sets it through Plus.setStandInAccount.
package com.google.android.gms.plus.model.people;

public class Person {

    /** Gender values as returned by getGender(). */
    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;

        private Gender() {
        }
    }

    public static class Name {
        private final String givenName;
        private final String familyName;

        public Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public boolean hasGivenName() {
            return givenName != null;
        }

        public String getFamilyName() {
            return familyName;
        }

        public boolean hasFamilyName() {
            return familyName != null;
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

        public boolean hasUrl() {
            return url != null;
        }
    }

    private final String id;
    private final Name name;
    private final int gender;
    private final String birthday;
    private final Image image;

    /**
     * @param gender   a Gender value, or -1 for none
     * @param birthday "yyyy-MM-dd" (year "0000" when hidden), or null
     * Null name, birthday or imageUrl means the profile has none.
     */
    public Person(String id, String givenName, String familyName, int gender, String birthday, String imageUrl) {
        this.id = id;
        this.name = givenName == null && familyName == null ? null : new Name(givenName, familyName);
        this.gender = gender;
        this.birthday = birthday;
        this.image = imageUrl == null ? null : new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public boolean hasName() {
        return name != null;
    }

    public int getGender() {
        return gender;
    }

    public boolean hasGender() {
        return gender >= 0;
    }

    public String getBirthday() {
        return birthday;
    }

    public boolean hasBirthday() {
        return birthday != null;
    }

    public Image getImage() {
        return image;
    }

    public boolean hasImage() {
        return image != null;
    }
}
