/*
 * Runs a request XML packet against an action method of a concrete subclass, chosen by the text of
 * the packet's Action element, and returns the response packet. doPost checks the packet's
 * structure, wraps it in a PkgUtil kept in req, requires an open root session, then reflectively
 * calls the matching method or falls back to doDefault. The helpers write the result code, hint
 * and error messages and page info either into a given document or into req's packet. The
 * no-argument helpers and catchException rely on req and rootSession, which only doPost sets, so
 * they must be called during or after doPost.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class Actor implements ActionHandler {
    private Log log = null;
    private String action;


    /**
     * 执行请求的函数
     *
     * @param request Document 请求报文
     * @return Document
     * <p/>
     * 当出现异常时，返回错误信息
     */
    public Document doPost(Document request) {
        Document response = null;
        // req is assigned before any check, so during this call the packet-based helpers act on
        // this request's document.
        req = new PkgUtil(request);

        try {
            // These early failures answer with a fresh skeleton from createResponse, whose
            // Response already carries result -1, because the request's own structure cannot be
            // relied on.
            if (request == null) return setErrorMsg(createResponse(), "请求数据不能为空！");
            if (request.getRootElement() == null) return setErrorMsg(createResponse(), "请求数据格式错，无根节点！");
            if (request.getRootElement().getChild("Action") == null)
                return setErrorMsg(createResponse(), "请求数据格式错，无根节点！");

            // A null node and an exception from PkgUtil are both answered here with a skeleton
            // response, so the outer handler never writes into a malformed request.
            try {
                Element err = req.getError();
                Element hint = req.getHint();

                if (err == null || hint == null) {
                    response = createResponse();
                    return setErrorMsg(response, "请求数据格式错误，无提示信息节点！");
                }
            } catch (Exception e) {
                response = createResponse();
                return setErrorMsg(response, "请求数据格式错误,，无错误信息节点！");
            }

            action = req.getAction();
            if (action == null || action.equals("")) {
                // From here on, errors are written into the request document itself, which passed
                // the Hint/Error check above, and that document becomes the response.
                setErrorNo(request, "-1");
                return setErrorMsg(request, "请求数据错误，无交易码！");
            }

            // rootSession is kept in a field so that catchException can roll back its transaction.
            rootSession = JrafSession.getCurrentRootSession();
            if (rootSession == null) {
                throw new BimisException("0001", "当前会话未打开！");
            }
            // the action name selects the no-argument method of the subclass to run;
            // only non-private methods that return a Document are actions
            Method xDoPost = findActionMethod(action);
            if (xDoPost == null) {
                response = this.doDefault();
            } else {
                try {
                    // A null argument array means the method is called with no arguments.
                    response = (Document) xDoPost.invoke(this, null);
                } catch (InvocationTargetException ite) {
                    // Unwrapping lets the outer handler see the action's own exception, so a
                    // BimisException keeps its errmsg; a cause that is not an Exception stays
                    // wrapped.
                    if (ite.getCause() instanceof Exception) throw (Exception) ite.getCause();
                    throw ite;
                }
            }


        } catch (Exception ex) {
            // Any failure is logged, and its message is appended to the request document, which is
            // returned as the response; plain exceptions use getMessage, which may be null.
            getLog().logError(ex);
            if (ex instanceof BimisException) {
                BimisException eb = (BimisException) ex;
                response = setErrorMsg(request, eb.getErrmsg());
            } else {
                response = setErrorMsg(request, ex.getMessage());
            }
        }
        return response;
    }

    /**
     * getDeclaredMethod searches only the runtime class, not its superclasses, and a missing,
     * private, synthetic or non-Document method yields null so that doPost uses doDefault.
     */
    private Method findActionMethod(String name) throws NoSuchMethodException {
        Method m;
        try {
            m = this.getClass().getDeclaredMethod(name, null);
        } catch (NoSuchMethodException e) {
            return null;
        }
        if (Modifier.isPrivate(m.getModifiers()) || m.isSynthetic()
                || !Document.class.isAssignableFrom(m.getReturnType())) {
            return null;
        }
        return m;
    }

    protected void addResponseData(Document response, Element data) throws BimisException {
        try {
            PkgUtil pkg = new PkgUtil(response);
            Element de = pkg.getRspData();
            // The Data element is created under Response on first use, so repeated calls append to
            // one shared Data element.
            if (de == null) {
                de = new Element("Data");
                pkg.getRsp().addContent(de);
            }

            de.addContent(data);
        } catch (Exception ex) {
            // A BimisException gets this method added to its path and is rethrown; any other
            // exception is wrapped, so callers only see BimisException.
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("Actor.addResponse()");
                throw (BimisException) ex;
            } else {
                throw new BimisException("com.valbetor.jraf.services.Actor.addResponse()", ex);
            }
        }
    }

    protected void buildPageInfo(Document response, int pagesize, int pageno, int recs) throws BimisException {
        try {
            int pagecount = 0;
            // A pagesize of zero or less counts as one page and avoids dividing by zero; otherwise
            // 45 records at 20 per page give 44/20+1 = 3, 40 give 2, and 0 give -1/20+1 = 1, since
            // integer division truncates toward zero.
            if (pagesize <= 0) pagecount = 1;
            else pagecount = (recs - 1) / pagesize + 1;
            PkgUtil pkg = new PkgUtil(response);

            pkg.setText("/DataPacket/Response/Data/PageInfo/PageSize", String.valueOf(pagesize));
            pkg.setText("/DataPacket/Response/Data/PageInfo/PageNo", String.valueOf(pageno));
            pkg.setText("/DataPacket/Response/Data/PageInfo/RecordCount", String.valueOf(recs));
            pkg.setText("/DataPacket/Response/Data/PageInfo/PageCount", String.valueOf(pagecount));

        } catch (Exception ex) {
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("Actor.buildPageInfo()");
                throw (BimisException) ex;
            } else {
                throw new BimisException("com.valbetor.jraf.services.Actor.buildPageInfo()", ex);
            }
        }
    }

    protected void buildPageInfo(int pagesize, int pageno, int recs) throws BimisException {
        try {
            int pagecount = 0;
            // The same calculation is written into req's packet, but here a pagesize of 1 or less
            // counts as one page, e.g. pagesize 1 with 30 records gives a PageCount of 1.
            if (pagesize <= 1) pagecount = 1;
            else pagecount = (recs - 1) / pagesize + 1;
            req.setText("/DataPacket/Response/Data/PageInfo/PageSize", String.valueOf(pagesize));
            req.setText("/DataPacket/Response/Data/PageInfo/PageNo", String.valueOf(pageno));
            req.setText("/DataPacket/Response/Data/PageInfo/RecordCount", String.valueOf(recs));
            req.setText("/DataPacket/Response/Data/PageInfo/PageCount", String.valueOf(pagecount));

        } catch (Exception ex) {
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("Actor.buildPageInfo()");
                throw (BimisException) ex;
            } else {
                throw new BimisException("com.valbetor.jraf.services.Actor.buildPageInfo()", ex);
            }
        }
    }


    /**
     * Builds DataPacket containing Response(result="-1", with empty Hint and Error), SysName,
     * OprID and Action, matching the nodes that doPost checks and the setters below write to.
     */
    private Document createResponse() {
        Document xdoc = new Document();
        Element rsp = null;
        Element root = new Element("Response");
        rsp = new Element("Hint");
        root.addContent(rsp);
        rsp = new Element("Error");
        root.addContent(rsp);
        root.setAttribute("result", "-1");
        rsp = new Element("DataPacket");
        rsp.addContent(root);

        root = new Element("SysName");
        rsp.addContent(root);
        root = new Element("OprID");
        rsp.addContent(root);
        root = new Element("Action");
        rsp.addContent(root);
        xdoc.setRootElement(rsp);
        return xdoc;
    }

    protected Document setErrorNo(Document xdoc, String no) {
        // Requires a Response child under the root, otherwise getChild returns null and this
        // throws a NullPointerException.
        xdoc.getRootElement().getChild("Response").setAttribute("result", no);
        return xdoc;
    }

    protected void setErrorNo(String no) {
        try {
            // The req-based setters log a failure rather than throw it, so an action method goes
            // on even if the packet cannot be updated.
            req.setAttr("/DataPacket/Response", "result", no);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    protected Document setErrorMsg(Document xdoc, String msg) {
        // Each call appends a new Msg element, so several error messages can pile up in one
        // response.
        xdoc.getRootElement().getChild("Response").getChild("Error").addContent(new Element("Msg").setText(msg));
        return xdoc;
    }

    protected void setErrorMsg(String msg) {
        try {
            req.setText("/DataPacket/Response/Error/Msg", msg);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    protected void setErrorMsg(Throwable te) {
        try {
            req.addErrorMsg(te);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    protected Document setHintMsg(Document xdoc, String msg) {
        xdoc.getRootElement().getChild("Response").getChild("Hint").addContent(new Element("Msg").setText(msg));
        return xdoc;
    }

    protected void setHintMsg(String msg) {
        try {
            req.setText("/DataPacket/Response/Hint/Msg", msg);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    protected Document doDefault() throws JDOMException {
        // Writes only the message; the result attribute of req's packet is left as it is.
        setErrorMsg("交易不存在，请检查交易配置！");
        return req.getPkg();
    }

    protected final Log getLog() {
        // Created lazily and named after the concrete subclass, unless setLog already supplied
        // one.
        if (log == null) {
            log = new Log(this.getClass().getName());
        }
        return log;
    }

    protected void setLog(Log log) {
        this.log = log;
    }

    protected final String getAction() {
        return action;
    }

    protected final Document getRequest() {
        return req.getPkg();
    }

    protected void catchException(Throwable ex) {
        try {
            // The rollback runs first, and a failure during it is only logged, so the error code
            // and message below are still set.
            if (rootSession != null) rootSession.rollbackTransaction();
        } catch (Exception e) {
            this.getLog().logError(e);
        }

        if (ex instanceof BimisException) {
            BimisException be = (BimisException) ex;
            // BimisException supplies its own code and message, with the class and action added to
            // its path; any other throwable is logged and reported with code -3.
            be.addPath(this.getClass().getName() + "." + this.action);
            setErrorNo(be.getErrno());
            setErrorMsg(be.getErrmsg());
        } else {
            this.getLog().logError(ex);
            setErrorNo("-3");
            setErrorMsg(ex);
        }
    }


    /**
     * Reassigned by each doPost call, so the helpers always act on the packet of the latest
     * request.
     */
    protected PkgUtil req = null;
    protected JrafSession rootSession = null;
}
