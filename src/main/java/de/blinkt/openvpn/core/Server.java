/*
 * A plain bean for one entry of the provider's server list: location, ISO code, protocol, address,
 * port and load. It also carries the failed and selected flags and a reptime value. The boxed
 * Integer and Long fields stay null until they are set, so reading them as primitives throws
 * NullPointerException when a reply left them out.
 */
package de.blinkt.openvpn.core;

/** One VPN server of the provider's list, as parsed from an mrtsl.php reply. */
public class Server {
    private Integer id;
    private String city;
    private String country;
    private String isoCode;
    private String proto;
    private String ip;
    private Integer port;
    private Integer load;
    private boolean failed;
    /**
     * Null until setReptime is given a value; unboxing getReptime's result then throws
     * NullPointerException.
     */
    private Long reptime;
    private boolean selected;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /** The address that vpnc.php is asked for: the server's ip. */
    public String getDesiredIp() {
        return ip;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setLoad(Integer load) {
        this.load = load;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public Long getReptime() {
        return reptime;
    }

    public void setReptime(Long reptime) {
        this.reptime = reptime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The provider's list holds servers only, so no entry is a divider row. */
    public boolean isDivider() {
        // Lets list code that checks for divider rows treat every entry as a server row.
        return false;
    }

    public String getServerTitle() {
        // Example: country Germany and city Berlin give Germany - Berlin; an unset part prints as
        // null.
        return country + " - " + city;
    }
}
