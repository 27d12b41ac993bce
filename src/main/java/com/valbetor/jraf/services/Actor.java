/*
 * Dispatches an XML DataPacket request to a no-argument method of the concrete subclass whose name
 * equals the Action element, found by reflection. doPost checks the packet shape, wraps it in req,
 * opens commonDao on the current root session, sets result "0", then invokes the handler or
 * doDefault. It returns the handler's Document, or the request packet itself when the handler
 * returns null. Any failure becomes an error message and result code on the request packet through
 * setResponseErrorMsg. Most helpers come in pairs, one working on an explicit Document and one on
 * req. The req forms rely on doPost having set req, and the fields are overwritten on every doPost
 * call.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.exception.JrafException;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PkgUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * 所有交易的Actor根类
 * 此类为所有服务类的基类, 交易实现类应该从此类继承. 本类定义了所有Action的入口(doPost方法). 还定义了service类的常用工具方法.
 * service中每一个可供调用的应用层方法都是一个交易.
 * doPost()方法自动调用对应此方法的Action的方法,不需要写方法的swicth语句.
 * Action的名称区分大小写. 如果名称为大写字母则在数据包中应该同样使用大写字母.
 * Action方法的的格式为:
 * protected Document 交易名称(){
 * try{本方法的实现代码;
 * }catch(Exception ex){
 * catchException(ex);
 * this.setErrorMsg(ex.getMessage());
 * }
 * return this.getRequest();
 * }
 */
public abstract class Actor implements ActionHandler {

    /**
     * Created lazily by getLog and named after the runtime subclass, not Actor.
     */
    private Log log = null;

    /**
     * Set from each request; catchException uses it to build the error path "Class.action".
     */
    private String action;
    /**
     * Handlers write their results into this wrapped request packet, which normally becomes the
     * response.
     */
    protected PkgUtil req = null;
    protected JrafSession rootSession = null;
    protected CommonDao commonDao = null;

    /**
     * 将doPost()方法作为服务类的入口.
     * 根据Action标签通过反射调用对应的无参交易方法.
     *
     * @param request 交易数据包
     * @return 返回Actor对应的方法执行返回的reponse对象(DOM).
     * @see ActionHandler#doPost(Document)
     */
    @Override
    public Document doPost(Document request) {
        Document response = null;

        // req is wrapped before the null check, so it is replaced even when the request is
        // rejected.
        req = new PkgUtil(request);

        // Default code for failures unless a JrafException cause supplies its own.
        String errorCode = "-1";
        String errorMessage = null;

        try {
            // Shape failures before the Action check return a fresh skeleton from createResponse,
            // not the caller's document.
            if (request == null)
                return setErrorMsg(createResponse(), "请求数据不能为空！");

            if (request.getRootElement() == null) {
                return setErrorMsg(createResponse(), "请求数据格式错，无根节点！");
            }

            if (request.getRootElement().getChild("Action") == null) {
                return setErrorMsg(createResponse(), "请求数据格式错，无根节点！");
            }
            try {
                // Both Error and Hint nodes must exist because later helpers append messages under
                // them; a lookup exception is treated the same way.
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
            // A missing or empty action is reported on the request itself, with result "-1".
            if (action == null || action.equals("")) {
                setErrorNo(request, "-1");
                return setErrorMsg(request, "请求数据错误，无交易码！");
            }
            // A null root session raises BimisException "0001", which the generic catch below
            // turns into an error response.
            rootSession = JrafSession.getCurrentRootSession();
            commonDao = new CommonDao(rootSession);
            if (rootSession == null) {
                throw new BimisException("0001", "当前会话未打开！");
            }
            // "0" marks success; setResponseErrorMsg later overrides the result only while it is
            // still "0".
            req.setResult("0");
            Method xDoPost = null;
            try {
                // getDeclaredMethod finds only methods declared directly on the concrete class,
                // matched case-sensitively by name; a missing one leaves xDoPost null.
                xDoPost = this.getClass().getDeclaredMethod(action,
                        new Class[0]);
            } catch (NoSuchMethodException e) {
            }

            // An unmatched action goes to doDefault instead of failing.
            if (xDoPost == null) {
                response = doDefault();
            } else {
                response = (Document) xDoPost
                        .invoke(this, new Object[0]);
            }
            // A handler returning null is taken to have built its response in req.
            if (response == null) {
                response = req.getPkg();
            }
            return response;
        } catch (InvocationTargetException ex) {
            // Exceptions thrown inside the handler arrive wrapped, so the cause is unwrapped; only
            // a JrafException cause changes the code from "-1".
            getLog().logError(ex);
            Throwable cause = ex.getCause();
            if(cause instanceof JrafException){
                errorCode = ((JrafException) cause).getErrorCode();
                errorMessage = cause.getMessage();
                response = this.setResponseErrorMsg(request, response, errorCode, errorMessage);
            } else {
                errorMessage = cause.getMessage();
                response = this.setResponseErrorMsg(request, response, errorCode, errorMessage);
            }
            return response;
        } catch (Exception ex) {
            // Covers failures outside the handler call, including the missing-session
            // BimisException; BimisException supplies getErrmsg, and the code stays "-1".
            getLog().logError(ex);
            if (ex instanceof BimisException) {
                BimisException eb = (BimisException) ex;
                errorMessage = eb.getErrmsg();
            }else{
                errorMessage = ex.getMessage();
            }
            response = this.setResponseErrorMsg(request, response, errorCode, errorMessage);
            return response;
        }
    }


    /**
     * Ignores the response argument and appends the message to the request's Error node. It
     * replaces result only when that is still "0", so a code a handler already set, such as "-3",
     * survives; for example "0" with errorCode "-1" becomes "-1".
     */
    public Document setResponseErrorMsg(Document request, Document response, String errorCode, String errorMessage){
        response = this.setErrorMsg(request, errorMessage);
        Element rspEle = response.getRootElement().getChild("Response");
        if ("0".equals(rspEle.getAttribute("result").getValue())) {
            rspEle.setAttribute("result", errorCode);
        }
        return response;
    }

    /**
     * 向响应包增加一个子节点.
     */
    protected void addResponseData(Document response, Element data)
            throws BimisException {
        try {
            PkgUtil pkg = new PkgUtil(response);
            Element de = pkg.getRspData();
            // Creates the Data node under Response on first use, then appends.
            if (de == null) {
                de = new Element("Data");
                pkg.getRsp().addContent(de);
            }
            de.addContent(data);
        } catch (Exception ex) {
            // A BimisException gets this method added to its path and is rethrown; anything else
            // is wrapped in a new BimisException.
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("Actor.addResponse()");
                throw (BimisException) ex;
            } else {
                throw new BimisException(
                        "com.valbetor.jraf.services.Actor.addResponse()", ex);
            }
        }
    }

    /**
     * 构建分页信息
     *
     * @param pagesize 分页大小
     * @param pageno   当前页码
     * @param recs     总记录数
     * @throws BimisException
     */
    protected void buildPageInfo(Document response, int pagesize, int pageno, int recs)
            throws BimisException {
        try {
            int pagecount = 0;
            if (pagesize <= 0) {
                pagecount = 1;
            } else {
                // Rounds up with integer division: 25 records at size 10 gives (24/10)+1 = 3, and
                // 0 records gives (-1/10)+1 = 1, since Java truncates toward zero.
                pagecount = ((recs - 1) / pagesize) + 1;
            }
            PkgUtil pkg = new PkgUtil(response);
            pkg.setText("/DataPacket/Response/Data/PageInfo/PageSize", String
                    .valueOf(pagesize));
            pkg.setText("/DataPacket/Response/Data/PageInfo/PageNo", String
                    .valueOf(pageno));
            pkg.setText("/DataPacket/Response/Data/PageInfo/RecordCount", String
                    .valueOf(recs));
            pkg.setText("/DataPacket/Response/Data/PageInfo/PageCount", String
                    .valueOf(pagecount));
        } catch (Exception ex) {
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("Actor.buildPageInfo()");
                throw (BimisException) ex;
            } else {
                throw new BimisException(
                        "com.valbetor.jraf.services.Actor.buildPageInfo()", ex);
            }
        }
    }

    /**
     * 构建分页信息
     *
     * @param pagesize 分页大小
     * @param pageno   当前页码
     * @param recs     总记录数
     * @throws BimisException
     */
    protected void buildPageInfo(int pagesize, int pageno, int recs)
            throws BimisException {
        try {
            int pagecount = 0;
            // This req-based variant treats page size 1 like size 0, so 5 records at size 1 report
            // 1 page, not 5.
            if (pagesize <= 1) {
                pagecount = 1;
            } else {
                pagecount = ((recs - 1) / pagesize) + 1;
            }
            // Writes into the request packet held in req rather than into a separate response.
            req.setText("/DataPacket/Response/Data/PageInfo/PageSize", String
                    .valueOf(pagesize));
            req.setText("/DataPacket/Response/Data/PageInfo/PageNo", String
                    .valueOf(pageno));
            req.setText("/DataPacket/Response/Data/PageInfo/RecordCount", String
                    .valueOf(recs));
            req.setText("/DataPacket/Response/Data/PageInfo/PageCount", String
                    .valueOf(pagecount));
        } catch (Exception ex) {
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("Actor.buildPageInfo()");
                throw (BimisException) ex;
            } else {
                throw new BimisException(
                        "com.valbetor.jraf.services.Actor.buildPageInfo()", ex);
            }
        }
    }

    /*
     * <p>生成Response包</p>
     *
     * @return 生成的XML.
     */
    private Document createResponse() {
        // Builds a DataPacket whose first child is Response, holding Hint, Error and result "-1",
        // followed by empty SysName, OprID and Action.
        Document xdoc = new Document();
        Element rsp = null;
        Element root = new Element("Response");
        // 提示信息节点.
        rsp = new Element("Hint");
        root.addContent(rsp);
        // 错误信息节点.
        rsp = new Element("Error");
        root.addContent(rsp);
        // 系统错误码
        root.setAttribute("result", "-1");
        // From here rsp holds the DataPacket root and root is reused for each sibling element.
        rsp = new Element("DataPacket");
        rsp.addContent(root);
        // 系统名称节点
        root = new Element("SysName");
        rsp.addContent(root);
        // 操作ID
        root = new Element("OprID");
        rsp.addContent(root);
        // 操作码
        root = new Element("Action");
        rsp.addContent(root);
        xdoc.setRootElement(rsp);
        return xdoc;
    }

    /**
     * 设置响应包的错误码
     *
     * @param xdoc 要设置的错误码所属的包
     * @param no   要设置的错误码
     * @return 设置了错误码的包
     */
    protected Document setErrorNo(Document xdoc, String no) {
        // Requires a Response child under the document root.
        xdoc.getRootElement().getChild("Response").setAttribute("result", no);
        return xdoc;
    }

    /**
     * 设置响应包的错误码
     *
     * @param no 要设置的错误码
     */
    protected void setErrorNo(String no) {
        try {
            // Failures are logged, not thrown, so the caller gets no signal.
            req.setAttr("/DataPacket/Response", "result", no);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    /**
     * 向错误信息节点增加一个子节点.置错误信息
     *
     * @param msg 要设置的错误信息
     */
    protected Document setErrorMsg(Document xdoc, String msg) {
        // Adds a new Msg each call, so repeated calls accumulate messages, unlike
        // setErrorMsg(String), which writes through a path.
        xdoc.getRootElement().getChild("Response").getChild("Error").addContent(
                new Element("Msg").setText(msg));
        return xdoc;
    }

    /**
     * 置错误信息
     *
     * @param msg 要设置的错误信息
     */
    protected void setErrorMsg(String msg) {
        try {
            req.setText("/DataPacket/Response/Error/Msg", msg);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    /**
     * 由异常信息置错误信息
     *
     * @param te 要设置的异常
     */
    protected void setErrorMsg(Throwable te) {
        try {
            // Lets PkgUtil derive the error text from the throwable; failures are only logged.
            req.addErrorMsg(te);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    /**
     * 向提示信息节点增加一个子节点.置提示信息
     *
     * @param msg 要设置的提示信息
     * @return 设置了提示信息的包
     */
    protected Document setHintMsg(Document xdoc, String msg) {
        // Appends a new Msg under Hint on each call, matching setErrorMsg(Document, String).
        xdoc.getRootElement().getChild("Response").getChild("Hint")
                .addContent(new Element("Msg").setText(msg));
        return xdoc;
    }

    /**
     * 置提示信息
     *
     * @param msg 要设置的提示信息
     */
    protected void setHintMsg(String msg) {
        try {
            req.setText("/DataPacket/Response/Hint/Msg", msg);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }

    /**
     * 交易的正常返回消息
     */
    protected void setRspMessage(String retCode, String retMessage, String navTabId, String callbackType, String forwardUrl, String rel) {
        try {
            // Adds six response data entries in fixed order, passing each value to addRspData as
            // given, including nulls.
            req.addRspData("retCode", retCode);
            req.addRspData("retMessage", retMessage);
            req.addRspData("navTabId", navTabId);
            req.addRspData("callbackType", callbackType);
            req.addRspData("forwardUrl", forwardUrl);
            req.addRspData("rel", rel);
        } catch (Exception e) {
            getLog().logError(e);
        }
    }


    /**
     * 默认交易
     *
     * @return 将返回的Request进行增加Error后向上层提交
     * @throws JDOMException
     */
    protected Document doDefault() throws JDOMException {
        // Adds an error message but leaves the result attribute unchanged.
        setErrorMsg("交易不存在，请检查交易配置！");
        return req.getPkg();
    }

    /**
     * 获取相应的Log对象,Log对象的名称就是服务类名
     *
     * @return 相应的Log对象
     */
    protected final Log getLog() {
        if (log == null)
            log = new Log(this.getClass().getName());
        return log;
    }

    /**
     * 用于指定此对象使用的Log
     *
     * @param log 此对象使用的Log
     */
    protected void setLog(Log log) {
        this.log = log;
    }

    /**
     * 获取此服务提供的Action方法名称
     */
    protected final String getAction() {
        return action;
    }

    /**
     * 获取此服务提供的完整请求包
     */
    protected final Document getRequest() {
        // Handlers conventionally return this packet as their response.
        return req.getPkg();
    }

    /**
     * <p>本方法首先会回滚当前事务,然后根据异常的类型,如果是BimisException则将其异常编码和异常消息分别设置为错误包中的Errno和Errmsg,
     * 否则错误编码设置为-3,并由异常设置错误信息.
     * </p>
     */
    protected void catchException(Throwable ex) {
        // The transaction is rolled back before the error is recorded; a rollback failure is only
        // logged, and recording continues.
        try {
            if (rootSession != null)
                rootSession.rollbackTransaction();
        } catch (Exception e) {
            getLog().logError(e);
        }
        // A BimisException supplies its own errno and errmsg and gains the path "Class.action";
        // any other throwable is logged, sets result "-3" and gives its message from the
        // throwable.
        if (ex instanceof BimisException) {
            BimisException be = (BimisException) ex;
            be.addPath(this.getClass().getName() + "." + action);
            setErrorNo(be.getErrno());
            setErrorMsg(be.getErrmsg());
        } else {
            this.getLog().logError(ex);
            this.setErrorNo("-3");
            this.setErrorMsg(ex);
        }
    }
}
