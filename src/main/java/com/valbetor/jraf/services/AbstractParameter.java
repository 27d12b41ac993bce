/*
 * Base class for parameter sources, which act as option providers. Subclasses supply refresh and
 * map-based reads and writes; this class adds a type tag and translation helpers. getI18nStr
 * returns the name unchanged when i18n is switched off. Otherwise it reflectively calls queryI18n
 * on the "i18n" instance from InstanceFactory. getDataObjI18n and getDataOptionsI18n pull
 * "i18nCode" and "name" from dictionary maps and route them through it.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.framework.factory.InstanceFactory;
import com.valbetor.jraf.util.Log;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractParameter implements Options {
    Log log = new Log(AbstractParameter.class);
    private String type = null;

    /**
     * 刷新对象
     */
    public abstract void refresh();

    /**
     * 取对象类型
     */
    public final String getType() {
        return this.type;
    }

    /**
     * 设置对象类型
     */
    public final void setType(String type) {
        this.type = type;
    }

    /**
     * 从数据中直接取数据对像
     *
     * @param dataType 数据类型
     * @param dataId   与数据类型有关的辅助条件
     * @return 所有满足条件的信息
     */
    public abstract Map getDataObj(String dataType, String dataId);

    /**
     * 将数据对像信息更新到数据表中
     *
     * @param dataObj 要更新的数据对象
     */
    public abstract void setDataObj(Map dataObj) throws BimisException;


    /**
     * When the service call throws, the error is logged and the result is "" rather than the name;
     * the second queryI18n argument is always passed as null.
     */
    public String getI18nStr(String i18nCode, String name) {
        if (!BimisConf.isOpenI18n()) {
            return name;
        }
        String i18n = "";
        Object iI18nService = null;
        try {
            iI18nService = InstanceFactory.getInstance("i18n");
            if (iI18nService != null) {
                // The lookup needs a public queryI18n taking exactly three String parameters,
                // otherwise it fails into the catch.
                Method i18nMethod = iI18nService.getClass().getMethod("queryI18n", new Class[]{String.class, String.class, String.class});
                i18n = (String) i18nMethod.invoke(iI18nService, i18nCode, null, name);

            } else {
                // 无国际化服务时使用默认名称
                i18n = name;
            }
        } catch (Exception e) {
            log.logError("查询语言环境错误！", e);
        } finally {
            iI18nService = null;
        }
        return i18n;

    }

    public String getDataObjI18n(Map<String, Object> commonDict) {
        String i18nCode;
        String name;
        // Missing keys become "" before lookup, so a map with neither key asks for code "" with
        // name "".
        i18nCode = commonDict.get("i18nCode") == null ? "" : commonDict.get("i18nCode").toString();
        name = commonDict.get("name") == null ? "" : commonDict.get("name").toString();
        return getI18nStr(i18nCode, name);
    }

    @SuppressWarnings({"unused", "unchecked", "rawtypes"})
    public void getDataOptionsI18n(LinkedHashMap tempMap, Map resultMap, boolean disable) {
        String i18nCode = null;
        String name = null;
        // Keys are taken in the LinkedHashMap's insertion order, so results are put into resultMap
        // in that order.
        Object[] tempKeySet = tempMap.keySet().toArray();
        for (int i = 0; i < tempKeySet.length; i++) {
            String code = (String) tempKeySet[i];
            Map<String, Object> commonDict = (Map<String, Object>) tempMap.get(code);

            // Entries are skipped only when filtering is requested and their "disable" value,
            // which must be a Boolean, is true; entries without that key are always kept.
            if (disable && commonDict.containsKey("disable")) {
                boolean optionDisable = (Boolean) commonDict.get("disable");
                if (optionDisable) {
                    continue;
                }
            }
            i18nCode = commonDict.get("i18nCode") == null ? "" : commonDict.get("i18nCode").toString();
            name = commonDict.get("name") == null ? "" : commonDict.get("name").toString();
            resultMap.put(code, this.getI18nStr(i18nCode, name));
        }
    }


}
