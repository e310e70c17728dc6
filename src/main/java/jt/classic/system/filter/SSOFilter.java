/*
 * Guards each request passing through it. It first checks that the container's context path
 * matches XSYSTEM_CONTEXT and forwards to /system/error.jsp if it does not. It then passes the
 * request on when Special4Filter exempts its path or ISystemContext.invalidSesstion returns false.
 * Otherwise a request with a session user continues down the chain, while one without is answered
 * with a timeout header for AJAX calls or a redirect for other requests.
 */
package jt.classic.system.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.context.ISystemContext;
import jt.classic.system.user.IUser;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

/**
 * 统一单点登录过滤器
 */
public class SSOFilter implements Filter {

	/**
     * Filter的配置
     */
    protected FilterConfig filterConfig = null;

	/**
	 * Read once when the filter instance is created, and compared as is with each request's
	 * context path.
	 */
	private String context = (String) XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");

	/**
     * 设置Filter的配置
     * @param filterConfig Filter的配置
     */
    private void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    /**
     * 获取Filter的配置
     * @return FilterConfig Filter的配置
     */
    private FilterConfig getFilterConfig() {
        return this.filterConfig;
    }

	@Override
    public void destroy() {
    }

	@Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
		// 确保软件当前在同一项目内部运转，防止运行时环境变量和项目运行变量不匹配，导致未知情况的发生。
		String context_ = StringTool.checkString(((HttpServletRequest)request).getContextPath());
		// A root context reported as "/" is treated as the empty string so it can match an empty
		// XSYSTEM_CONTEXT.
		if(context_.equals("/"))
			context_ = "";
		if(!context_.equals(context)) {
			request.setAttribute("error", new StringBuilder("unmatchedcontext error : [request.getContextPath is ").append(context_).append(", XSystemConfig.XSYSTEM_CONTEXT is ").append(context).append(", check xsystem.config file out.]").toString());
			((HttpServletRequest)request).getRequestDispatcher("/system/error.jsp").forward(request, response);
			return;
		}
		String uri = this.requestPath((HttpServletRequest)request, context_);
		IUser xuser = ISystemContext.getSessionUser(request);
		// dealing with including exceptions
		if(Special4Filter.isContains(uri) || !ISystemContext.invalidSesstion(request))
			chain.doFilter(request, response);
		else {
			if(xuser == null) {
				// Detect whether or not the SessionTimeout (AJAX issue)
				String header = StringTool.checkString(((HttpServletRequest)request).getHeader("x-requested-with"));
				// An AJAX request without a session user gets only the sessionstatus header, and
				// the chain is not continued. Other requests are redirected to XSYSTEM_CONTEXT, or
				// to "/" when it is empty.
				if (header.equalsIgnoreCase("XMLHttpRequest")) {
					// modify resposne header to timeout
					((HttpServletResponse)response).addHeader("sessionstatus", "timeout");
				} else {
					((HttpServletResponse)response).sendRedirect(context.equals("") ? "/" : context);
				}
			} else
				chain.doFilter(request, response);
		}
    }

	@Override
    public void init(FilterConfig filterConfig) throws ServletException {
		this.setFilterConfig(filterConfig);
    }

	/**
	 * 获取容器解析后的请求路径（含上下文路径，不含路径参数）
	 * @param request 请求
	 * @param contextPath 上下文路径
	 * @return 请求路径
	 */
	private String requestPath(HttpServletRequest request, String contextPath) {
		String uri = request.getRequestURI();
		// A request for the bare context, such as "/app" or "/app/", is returned unchanged.
		if(uri != null && (uri.equals(contextPath) || uri.equals(new StringBuilder(contextPath).append("/").toString())))
			return uri;
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// Otherwise the path is rebuilt from its parts. For example, context "/app", servlet path
		// "/a" and path info "/b.do" give "/app/a/b.do", leaving out any path parameter the raw
		// URI carries.
		return new StringBuilder(contextPath).append(servletPath == null ? "" : servletPath).append(pathInfo == null ? "" : pathInfo).toString();
	}

}
