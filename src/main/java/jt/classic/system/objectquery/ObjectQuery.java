package jt.classic.system.objectquery;

import java.util.List;
import java.util.Map;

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

    boolean ihandle(String tp);

    /** "id,type;id,type" list of the roles, groups and users given this query. */
    String ipurview();

    String ipurviewname();

    String ipurviewstring();

    String iqueryurl();

    String iresulturl();

    WObject iobject();

    ObjectQueryItem queryitem(String name);

    List iqueryitems();

    Map iqueryitemMap();

    List iviewitems();

    Map iviewitemMap();

    List irestraintitems();

    Map irestraintitemMap();

    List iqueryitems(String tableName);

    List iviewitems(String tableName);

    List irestraintitems(String tableName);

    boolean isInsignificant();

    boolean idefaultlist();

    String iexport();
}
