/*
 * Holds one client record, as returned by API.clientGet and kept on AppDelegate, with every field
 * public and mutable; StartupActivity reads auth and countryid and overwrites countryid after a
 * successful location update.
 */
package fun.bralania.app.Config;

public class Client {
    public String auth;
    public int clientid;
    public int credit;
    public int point;
    public String email;
    public String displayName;
    public String facebookId;
    public String googleId;
    public String appleId;
    public String image;
    public String name;
    public String title;
    public String tel;
    public int countryid;
    public String address;

    /**
     * Copies each of its fifteen arguments into the field of the same name with no checks, so null
     * strings and zero ids are kept exactly as given.
     */
    public Client(String auth, int clientid, int credit, int point, String email, String displayName,
                  String facebookId, String googleId, String appleId, String image, String name,
                  String title, String tel, int countryid, String address) {
        this.auth = auth;
        this.clientid = clientid;
        this.credit = credit;
        this.point = point;
        this.email = email;
        this.displayName = displayName;
        this.facebookId = facebookId;
        this.googleId = googleId;
        this.appleId = appleId;
        this.image = image;
        this.name = name;
        this.title = title;
        this.tel = tel;
        this.countryid = countryid;
        this.address = address;
    }
}
