/*
 * Carries one row of a list as six string properties and one boolean, each a plain field with a
 * getter and setter and no validation. Nothing here fills it from a database row, so whatever
 * builds it must call every setter it needs, and unset strings stay null.
 */
package jt.classic.system.object;

/** JSON row of the registered object list. */
public class ObjectJsonBean {

    private String id;
    private String name;
    private String key;
    private String memo;
    private String handler;
    private String system;
    /**
     * Explicitly false, which is also Java's default for a boolean field; because the getter is
     * isViewdiy, JavaBeans naming exposes it as viewdiy.
     */
    private boolean viewdiy = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public boolean isViewdiy() {
        return viewdiy;
    }

    public void setViewdiy(boolean viewdiy) {
        this.viewdiy = viewdiy;
    }
}
