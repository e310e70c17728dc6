/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.analyzer;

import javax.servlet.http.HttpServletRequest;

import org.limp.basework.impl.CommonBean4HSQ;

/** Builds beans from a request's data (parameters, multipart fields), as SimpleBeanAnalyzerWrap. */
public class SimpleBeanAnalyzer4HSQ extends SimpleBeanAnalyzerWrap {

    public SimpleBeanAnalyzer4HSQ(HttpServletRequest request) {
        super(new CommonBean4HSQ(request));
    }
}
