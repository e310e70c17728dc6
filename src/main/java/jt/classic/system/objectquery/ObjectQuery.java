package jt.classic.system.objectquery;

import java.util.List;

import jt.classic.system.workflow.WObject;

import org.limp.basework.SimpleBean;

/** An object query definition: query, result (view) and restraint items over one registered object. */
public interface ObjectQuery extends SimpleBean {

    String id();

    String iname();

    String iJsUrl();

    String iCssUrl();

    String idesc();

    /** Session/cookie clear type (see ObjectQueryImpl). */
    int isession();

    boolean ishowchk();

    String icreatestime();

    String icreateetime();

    /** "id,type;id,type" list of the roles, groups and users given this query. */
    String ipurview();

    String ipurviewname();

    WObject iobject();

    List iqueryitems();

    List iviewitems();

    List irestraintitems();

    List iviewitems(String tableName);

    boolean idefaultlist();

    String iexport();
}
