/*
 * Servlet filter that rejects HTTP requests without a valid JWT in the X-ST header. It builds each
 * request's full path and passes it to JwtTokenUtils.isSkipPath. Skipped paths and non-HTTP
 * requests go down the chain unchecked. Any other request needs a token that JwtTokenUtils.verify
 * accepts; otherwise the filter sends a 401 and stops the chain.
 */
package com.wellebex.jrescloud.common.jwt.filter;

import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.jwt.utils.JwtTokenUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jwt 认证过滤器
 */
public class JwtAuthFilter implements Filter {
    private final Logger logger = LoggerFactory.getLogger(JwtAuthFilter.class);

    /**
     * The header that carries the token. Any token signed with the configured secret passes
     * verify.
     */
    public static final String HTTP_JWT_AUTO_HEADER_NAME = "X-ST";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // Only HTTP requests have headers and paths to check, so anything else passes through.
        if (!(servletRequest instanceof HttpServletRequest)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        String path = getRequestPath(httpServletRequest);

        if (JwtTokenUtils.isSkipPath(path)) {
            doDebugLog("The request", path, "skipped validation according to config.");
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        String token = httpServletRequest.getHeader(HTTP_JWT_AUTO_HEADER_NAME);
        if (StringUtils.isEmpty(token)) {
            BaseCommonException exception = new BaseCommonException(2670, "The request lack token.");
            logger.error("Unauthorized", exception);
            // The message is HTML-escaped before it goes into the error response. Code 2670 marks
            // a missing token.
            httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, StringEscapeUtils.escapeHtml4(exception.getMessage()));
            return;
        }

        // Code 2671 marks a token that failed verification. This also happens whenever the secret
        // was never loaded.
        if (!JwtTokenUtils.verify(token)) {
            BaseCommonException exception = new BaseCommonException(2671, "Token validation failed!");
            logger.error("Unauthorized", exception);
            httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, StringEscapeUtils.escapeHtml4(exception.getMessage()));
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {

    }

    /**
     * Joins context path, servlet path and path info, treating null parts as empty. For example,
     * "/app" + "/orders" + null gives "/app/orders", so Ant skip patterns must include the context
     * path.
     */
    private String getRequestPath(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        return (contextPath == null ? "" : contextPath)
                + (servletPath == null ? "" : servletPath)
                + (pathInfo == null ? "" : pathInfo);
    }

    /**
     * Joins the parts with spaces only when debug logging is on, so no string work is done
     * otherwise.
     */
    private void doDebugLog(String... message) {
        if (logger.isDebugEnabled()) {
            logger.debug(Arrays.stream(message).collect(Collectors.joining(" ")));
        }
    }
}
