// Stand-in for the host platform: an application and the cloud it belongs to.
package kd.bos.entity;

public class AppInfo {
    private final String appId;
    private final String cloudNum;

    public AppInfo(String appId, String cloudNum) {
        this.appId = appId;
        this.cloudNum = cloudNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getCloudNum() {
        return cloudNum;
    }
}
