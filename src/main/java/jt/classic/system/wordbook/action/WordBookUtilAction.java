/*
 * Serves one wordbook's items to pages as plain text, with each item written as "id,name" and
 * items joined by semicolons.
 */
package jt.classic.system.wordbook.action;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookMain;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.mine.StringTool;

public class WordBookUtilAction extends DispatchAction {

    public WordBookUtilAction() {
        
    }
    
    /**
     * Example: items (1, Male) and (2, Female) give "1,Male;2,Female". An unknown or empty
     * wordbook gives empty text. The StringBuffer itself, not a String, is stored as the result.
     */
    public ActionForward staticloadwblist(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, 
                   HttpServletResponse response) throws Exception {
     String wbname = StringTool.checkString(request.getParameter("wbname"));
        
     XWordbookMain wbmain = XWordbookMain.getInstance();
     
     List list = wbmain.getWord(wbname);
     
     StringBuffer script = new StringBuffer();
     if (list != null && !list.isEmpty()) {
      XWordbook wb = null;
      for (int i = 0; i < list.size(); i ++) {
       wb = (XWordbook)list.get(i);
       script.append(wb.getID()).append(",").append(wb.getName());
       if (i < list.size() - 1)
        script.append(";");
      }
     }
     
     request.setAttribute("result", script);
     return actionmapping.findForward("result");
    }
    
}
