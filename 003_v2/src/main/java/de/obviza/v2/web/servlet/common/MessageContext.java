/*
 * Keeps request data for each thread: the HTTP request, the response and the user found for them.
 * Code later in the same thread can read them through get() without having them passed along.
 * bindRequest and createForUser each replace the thread's current context, and unbind removes it.
 * Because the context lives in a ThreadLocal, a reused thread that is never unbound keeps its last
 * context.
 */
package de.obviza.v2.web.servlet.common;

import de.obviza.v2.model.user.User;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.listener.SessionListener;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Container for information about current request.
 */
public final class MessageContext {

    /**
     * Each thread sees only the context it set itself. get() returns null on a thread where
     * nothing was bound, or after unbind.
     */
    private static final ThreadLocal<MessageContext> currentContext = new ThreadLocal<MessageContext>();

    private HttpServletRequest request;

    private HttpServletResponse response;

    private User user;

    private MessageContext() {
    }

    public static MessageContext get() {
        return currentContext.get();
    }

    /**
     * Binds information about current request (especially user information)
     * 
     * @param request Current HTTP request.
     * @param response Current HTTP response.
     */
    public static void bindRequest(HttpServletRequest request, HttpServletResponse response) {
        MessageContext messageContext = new MessageContext();
        messageContext.request = request;
        messageContext.response = response;

        SessionBean sessionBean = (SessionBean) request.getSession().getAttribute(
            "sessionBean");
        // When the HTTP session holds no bean or an unauthenticated one, a sessionId request
        // parameter lets SessionListener look up the bean instead.
        if (sessionBean == null || sessionBean != null && !sessionBean.isAuthenticated()) {
            String sessionId = request.getParameter("sessionId");
            if (sessionId != null) {
                sessionBean = SessionListener.findSessionBean(sessionId);
            }
        }
        // The user stays null when neither the session nor the sessionId lookup yielded a bean.
        messageContext.user = sessionBean != null ? sessionBean.getAuthUser() : null;
        currentContext.set(messageContext);
    }

    public static void unbind() {
        currentContext.remove();
    }

    /**
     * Creates a new message context for the given user and sets this context as current context.
     */
    public static MessageContext createForUser(User user) {
        // Contexts made here carry no request or response, so getRequest and getResponse return
        // null for them.
        MessageContext messageContext = new MessageContext();
        messageContext.user = user;
        currentContext.set(messageContext);
        return messageContext;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public User getUser() {
        return user;
    }

}
