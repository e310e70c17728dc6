/*
 * Records one audit entry per log call: the user's name and login id, type, operation, optional
 * IP, host name and MAC, a timestamp and free text are saved as a single ISYS_LOG row through
 * SingleBeanProcessor on the connection given to the constructor. Afterwards any type or oper
 * value missing from the logtype or logoper wordbook is added to wordbook.xml, and the wordbook is
 * reloaded once if anything was added.
 */
package jt.classic.system.log;

import java.sql.Connection;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.SimpleManager;
import jt.classic.system.user.IUser;
import jt.classic.system.wordbook.WordBookInXML;
import jt.classic.system.wordbook.WordBookInitializtion;
import jt.classic.system.wordbook.XWordbookMain;

import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.processor.SingleBeanProcessor;
import org.limp.mine.DateTrimmer;

public class LogManager extends SimpleManager {

    public LogManager(Connection conn) {
        super(conn);
    }

    public void log(IUser user, String ip, String hostName, String mac, String oper, String type, String content) {
        TableRegisterCenter center = TableRegisterCenter.getInstance();
        Table table = center.findTable("ISYS_LOG");
        SimpleBean simple = new SimpleBeanImpl();
        // user must be non-null, because its name and login id are read unconditionally.
        simple.getResource().put("logname", user.iname());
        simple.getResource().put("logid", user.ilogid());
        simple.getResource().put("logtype", type);
        // A null IP, host name or MAC leaves its key out of the bean rather than storing null.
        if (ip != null) {
            simple.getResource().put("logip", ip);
        }
        if (hostName != null) {
            simple.getResource().put("loghostname", hostName);
        }
        if (mac != null) {
            simple.getResource().put("logmac", mac);
        }
        simple.getResource().put("logtime", DateTrimmer.getYMDHMS());
        simple.getResource().put("logoper", oper);
        simple.getResource().put("logmemo", content);
        SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
        try {
            Map info = (Map) singleProcessor.doSave(simple, table);
        } catch (Exception ex) {
            // A failed save is reported through catchException and does not stop the wordbook step
            // below.
            ISystem.catchException(this, ex);
        }
        boolean needReload = false;
        if (WordBookInXML.getWordBookItem("logtype", type) == null) {
            XWordbookMain wbmain = XWordbookMain.getInstance();
            needReload = wbmain.insertWordbookItem("logtype", type, type, "", "wordbook.xml");
        }
        if (WordBookInXML.getWordBookItem("logoper", oper) == null) {
            XWordbookMain wbmain = XWordbookMain.getInstance();
            // The insert sits left of || so it always runs, and a true from the logtype insert is
            // kept.
            needReload = wbmain.insertWordbookItem("logoper", oper, oper, "", "wordbook.xml") || needReload;
        }
        // One reload covers both inserts.
        if (needReload) {
            WordBookInitializtion init = new WordBookInitializtion();
            try {
                init.reload("wordbook.xml");
            } catch (Exception ex) {
                ISystem.catchException(this, ex);
            }
        }
    }

}
