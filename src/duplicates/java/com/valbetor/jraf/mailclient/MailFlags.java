package com.valbetor.jraf.mailclient;

import javax.mail.Flags;

/**
 * 该类用于描述一个邮件记录标志。 <br>
 * 目前邮件标志共占8个字节，从左至右为READED,ATTACH,IMPORTANT,PRI,REPORT,RECEIPT,DELETE,ANSWERED（已回复）。 <br>
 *
 * <p/>
 * <table border="0" cellspacing="0">
 *   <tr bgcolor="#ccccff">
 *     <td colspan="2"><font size="+2"><b>邮件标志说明：</b></font></td>
 *   </tr>
 *   <tr bgcolor="#eeeeff">
 * <td valign="top">READED</td>
 * <td>如果邮件已被阅读，则该位标志为1，否则为0。</td>
 * </tr>
 *   <tr bgcolor="#99ccff">
 * <td valign="top">ATTACH</td>
 * <td>如果邮件包含附件，则该位标志为1，否则为0。</td>
 * </tr>
 *   <tr bgcolor="#eeeeff">
 *     <td valign="top">IMPORTANT</td>
 *     <td>邮件的重要程度，1为高重要性，3为一般重要性，5为低重要性</td>
 * </tr>
 *   <tr bgcolor="#99ccff">
 *     <td valign="top">PRI</td>
 *     <td>邮件的优先级，1为高优先级，3为一般优先级，5为低优先级</td>
 * </tr>
 *   <tr bgcolor="#eeeeff">
 *     <td valign="top">REPORT</td>
 *     <td>邮件送达通知方式，0为仅在失败时，1为确认邮递，2为跟踪整个路径</td>
 * </tr>
 *   <tr bgcolor="#99ccff">
 *     <td valign="top">RECEIPT</td>
 *     <td>是否需要收件人回执，1为需要，0为不需要</td>
 * </tr>
 *   <tr bgcolor="#eeeeff">
 *     <td valign="top">DELETE</td>
 *     <td>指示邮件是否被删除，1代表已删除</td>
 * </tr>
 *   <tr bgcolor="#99ccff">
 *     <td valign="top">ANSWERED</td>
 *     <td>标识邮件是否已经回复。</td>
 * </tr>
 * </table>
 */
public class MailFlags {
    /**
     * 邮件标志项的内容。
     */
    private String flags = "00030000";

    /**
     * 对应于<b>MailFlags</b>中各标志位置的定义。
     */
    public static final class MailFlag {
        /**
         * 邮件是否已经读。
         */
        public static final int READED = 0;

        /**
         * 邮件是否带有附件。
         */
        public static final int ATTACH = 1;

        /**
         * 邮件的重要程度。
         */
        public static final int IMPORTANT = 2;

        /**
         * 邮件的优先级。
         */
        public static final int PRI = 3;

        /**
         * 邮件是否被收件人回执通知。
         */
        public static final int REPORT = 4;

        /**
         * 邮件是否需要收件人回执。
         */
        public static final int RECEIPT = 5;
        /**
         * 邮件是否被删除。
         */
        public static final int DELETE = 6;
        /**
         * 邮件是否已经回复。
         */
        public static final int ANSWERED = 7;

        /**
         * 邮件最大标志序号。
         */
        public static final int MAXFLAG = 7;

        /**
         * 主邮件地址的后缀。
         */
        public static final String MAILSUFFIX = "/cert";

        /**
         * 描述标志位的状态信息。
         */
        public static class FlagInfo {
            /**
             * Pairs one character a flag position may hold with its display text. The arrays below
             * list the allowed characters for each position, and the priority codes '5', '3' and
             * '1' match MailMessage.PRIORITY.
             */
            final char flagvalue;
            final String flagdescript;

            FlagInfo(char flagvalue, String flagdescript) {
                this.flagdescript = flagdescript;
                this.flagvalue = flagvalue;
            }
        }

        /**
         * 优先级的描述。
         */
        public static FlagInfo[] Prioritys = {
                new FlagInfo('5', "低优先级"),
                new FlagInfo('3', "一般低优先级"),
                new FlagInfo('1', "高优先级")
        };

        /**
         * 是否已读的描述。
         */
        public static FlagInfo[] ReadedFlags = {
                new FlagInfo('0', "未读"),
                new FlagInfo('1', "已读")
        };

        /**
         * 是否有附件的描述。
         */
        public static FlagInfo[] AttachFlags = {
                new FlagInfo('0', "无附件"),
                new FlagInfo('1', "有附件"),
        };

        /**
         * 邮件重要程度的描述。
         */
        public static FlagInfo[] ImportantFlags = {
                new FlagInfo('5', "低重要性"),
                new FlagInfo('3', "一般重要性"),
                new FlagInfo('1', "高重要性")
        };

        /**
         * 邮件送达状况信息描述。
         */
        public static FlagInfo[] ReportFlags = {
                new FlagInfo('0', "仅在失败时"),
                new FlagInfo('1', "确认邮递"),
                new FlagInfo('2', "跟踪整个路径")
        };

        /**
         * 邮件是否需要收件人回执的描述。
         */
        public static FlagInfo[] ReceiptFlags = {
                new FlagInfo('0', "不需要"),
                new FlagInfo('1', "需要")
        };

        /**
         * 邮件是否被删除的描述。
         */
        public static FlagInfo[] DeletedFlags = {
                new FlagInfo('0', "不删除"),
                new FlagInfo('1', "删除")
        };
        /**
         * 邮件是否被回复的描述。
         */
        public static FlagInfo[] AnswereddFlags = {
                new FlagInfo('0', "未回复"),
                new FlagInfo('1', "已回复")
        };

        /**
         * Microsoft mail priority codes
         */
        public static final class MSMailPriority {
            /**
             * code for low priority
             */
            public static final String LOW_PRIORITY = "Low";

            /**
             * code for normal/default priority
             */
            public static final String NORMAL_PRIORITY = "Normal";

            /**
             * code for high priority
             */
            public static final String HIGH_PRIORITY = "High";
        }
    }

    @Override
    protected void finalize() {

    }

    /**
     * 校验flags字符串的长度，如小于8则补0.
     */
    private void validLength() {
        // Pads on the right with '0' up to eight characters, so characters already present keep
        // their positions. For example, "101" gets 8 - 3 = 5 zeros and becomes "10100000". Longer
        // strings are left as they are, and a null string throws NullPointerException here.
        StringBuffer t = new StringBuffer();
        int cnt = 0;
        if (flags.length() < 8) {
            cnt = 7 - flags.length() + 1;
            for (int i = 0; i < cnt; i++)
                t.append("0");
            flags = flags + t;
        }
    }

    /**
     * 获取各标志位序号的数组。
     *
     * @return 标志位序号数组。
     */
    public int[] getFlags() {
        // Returns the position numbers, not their values: an eight-character string gives {0, 1,
        // ..., 7}. Use getFlagValue to read what a position holds.
        if (flags == null)
            return null;
        int size = flags.length();
        int f[] = new int[size];
        for (int i = 0; i < size; i++)
            f[i] = i;
        return f;
    }

    /**
     * 设定标志字符串标志数组。
     *
     * @param flags 标志字符串。
     */
    public void setFlags(String flags) {
        // Stored without padding, so a string shorter than eight characters can make getFlagValue
        // and getSrvFlags throw for the missing positions.
        this.flags = flags;
    }

    /**
     * 获取邮件中指定标志的值.
     *
     * @param flag 要查询的标志
     * @return 该标志当前所设定的值
     */
    public char getFlagValue(int flag) {
        // Throws StringIndexOutOfBoundsException when flag is negative or not below the string
        // length.
        return flags.charAt(flag);
    }

    /**
     * 对指定的邮件标志，设定其值.
     *
     * @param flag  要设定的标志
     * @param value 要设定的值
     */
    public void setFlagValue(int flag, char value) {
        // Rebuilds the string around the one replaced character. For example, "00030000" with flag
        // 6 and value '1' gives "00030010". A position past the end is ignored without error.
        String s = "";
        String s1 = "";
        if (flag > flags.length() - 1)
            return;
        if (flag > 0)
            s = flags.substring(0, flag);
        if (flag < flags.length() - 1)
            s1 = flags.substring(flag + 1);
        flags = s + value + s1;
    }

    /**
     * 增加一个新的标志的值，目前不做任何处理。
     *
     * @param flag  待新增的标志
     * @param value 新增标志的值。
     */
    public void add(int flag, char value) {

    }

    /**
     * 将其它邮件标志集合的内容追加到本对象中，目前不做任何处理。
     *
     * @param flags 待追加的邮件标志集合
     */
    public void add(MailFlags flags) {

    }

    /**
     * 测试本集合是否含有某标志。
     *
     * @param flag 待测试的标志
     * @return 如果存在该标志，则返回true，否则返回false。
     */
    public boolean contains(int flag) {
        // Only checks that the position exists in the string; the character stored there is not
        // looked at.
        if ((flag >= 0) && (flag < flags.length()))
            return true;
        else
            return false;
    }

    /**
     * 测试本集合是否包含一系列的标志，目前总是返回false。
     *
     * @param flags 待测试的标志集合
     * @return 总是返回false。
     */
    public boolean contains(MailFlags flags) {
        return false;
    }

    /**
     * 缺省构造函数
     */
    public MailFlags() {
        validLength();
    }

    /**
     * 接收邮件服务器的邮件flags的构造函数。
     *
     * @param flags 邮件服务器的邮件flags对象
     */
    public MailFlags(Flags flags) {
        try {
            // Only the DELETED system flag is carried over; every other position keeps the default
            // "00030000". Setting the value works before validLength because the default string is
            // already eight characters long.
            Flags.Flag[] sf = flags.getSystemFlags();
            for (int j = 0; j < sf.length; j++) {
                if (sf[j] == Flags.Flag.DELETED)
                    setFlagValue(MailFlag.DELETE, '1');
            }
        } catch (NullPointerException ex) {
            // A null Flags argument ends up here and leaves the default string unchanged.
            ex.printStackTrace();
        }
        validLength();
    }

    /**
     * 按标志字符串构造一对象。
     *
     * @param flags 标志字符串
     */
    public MailFlags(String flags) {
        this.flags = flags;
        validLength();
    }

    public MailFlags(MailFlags flags) {
        // Shares the String. Later setFlagValue calls replace the field in one object without
        // changing the other.
        this.flags = flags.getFlagsString();
        validLength();
    }

    public Flags getSrvFlags() {
        // Maps back only the DELETE position; no other position is turned into a server flag here.
        // Reading position 6 throws if the string is shorter than seven characters.
        Flags f = new Flags();
        if (getFlagValue(MailFlag.DELETE) == '1')
            f.add(Flags.Flag.DELETED);
        return f;

    }

    /**
     * 获取邮件标志的字符串形式。
     *
     * @return 邮件标志的字符串形式
     */
    public String getFlagsString() {
        return flags;
    }
}
