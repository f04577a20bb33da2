// Stand-in for the host platform: the message channels the platform itself provides.
package kd.bos.message.api;

public enum MessageChannels {
    SYSNOTICE("sysnotice", "System notice"),
    MC("mc", "Message center");

    private final String number;
    private final String name;

    MessageChannels(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
