package jt.classic.system.group;

/** Group/user tree node for the checkbox tree: adds an unchecked "checked" property. */
public class GroupJsonBean4Chk extends GroupJsonBean {

    private boolean checked = false;

    public boolean isChecked() {
        return checked;
    }
}
