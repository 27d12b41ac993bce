/*
 * Keeps a message's flags as a string of digit characters, one per position, where the MailFlag
 * constants are the positions: read, attachment, importance, priority, report, receipt, delete and
 * answered. Each constructor pads the string to at least eight characters with '0'. Callers read
 * or replace single characters by index. Only the DELETED system flag crosses to and from
 * javax.mail Flags, both in the Flags constructor and in getSrvFlags.
 */
package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.util.Log;

import javax.mail.Flags;

public class MailFlags {
    /**
     * Used only to log a null Flags argument in the javax.mail constructor.
     */
    private Log log = new Log(MailFlags.class);
    final public static class MailFlag {
        public final static int READED = 0;
        public final static int ATTACH = 1;
        public final static int IMPORTANT = 2;
        public final static int PRI = 3;
        public final static int REPORT = 4;
        public final static int RECEIPT = 5;
        public final static int DELETE = 6;
        public final static int ANSWERED = 7;
        /**
         * Equals ANSWERED, the highest position index.
         */
        public final static int MAXFLAG = 7; //BOUNDFLAG

        /*
        **这儿放一些id及标志位定义特定的常量
        */
        public final static String MAILSUFFIX = "/cert";
        /**
         * MailService writes these strings to the X-MSMail-Priority header when the priority
         * character is '1' or '5'.
         */
        public final static class MSMailPriority {
            public final static String LOW_PRIORITY = "Low";
            public final static String NORMAL_PRIORITY = "Normal";
            public final static String HIGH_PRIORITY = "High";
        }
        /**
         * Pairs a character that can be stored at one flag position with its label.
         */
        public static class FlagInfo {
            final char flagvalue;
            final String flagdescript;
            FlagInfo(char flagvalue, String flagdescript) {
                this.flagdescript = flagdescript;
                this.flagvalue = flagvalue;
            }
        }

        /**
         * Priority codes run '5' low, '3' normal, '1' high, and the default string holds '3' at
         * position PRI.
         */
        private static final MailFlag.FlagInfo[] Prioritys = {
                                               new MailFlag.FlagInfo('5', "低优先级"),
                                               new MailFlag.FlagInfo('3', "一般低优先级"),
                                               new MailFlag.FlagInfo('1', "高优先级")
                                               };
        private static final MailFlags.MailFlag.FlagInfo[] ReadedFlags = {
                                                new MailFlag.FlagInfo('0', "未读"),
                                                new MailFlag.FlagInfo('1', "已读")
                                                };

        private static final MailFlags.MailFlag.FlagInfo[] AttachFlags = {
                                               new MailFlag.FlagInfo('0', "无附件"),
                                               new MailFlag.FlagInfo('1', "有附件")
                                               };

        private static final MailFlags.MailFlag.FlagInfo[] ImportantFlags = {
                                                   new MailFlag.FlagInfo('5', "低重要性"),
                                                   new MailFlag.FlagInfo('3', "一般重要性"),
                                                   new MailFlag.FlagInfo('1', "高重要性")
                                                   };

        private static final MailFlags.MailFlag.FlagInfo[] ReportFlags = {
                                               new MailFlag.FlagInfo('0', "仅在失败时"),
                                               new MailFlag.FlagInfo('1', "确认邮递"),
                                               new MailFlag.FlagInfo('2', "跟踪整个路径")
                                               };

        private static final MailFlags.MailFlag.FlagInfo[] ReceiptFlags = {
                                                new MailFlag.FlagInfo('0', "不需要"),
                                                new MailFlag.FlagInfo('1', "需要")
                                                };

        private static final MailFlags.MailFlag.FlagInfo[] DeletedFlags = {
                                                new MailFlag.FlagInfo('0', "不删除"),
                                                new MailFlag.FlagInfo('1', "删除")
                                                };
        private static final MailFlags.MailFlag.FlagInfo[] AnswereddFlags = {
                                                  new MailFlag.FlagInfo('0', "未回复"),
                                                  new MailFlag.FlagInfo('1', "已回复")
                                                  };
    }

    //变量定义
    private String flags = "00030000";

    protected void finalize() {
    }

    /**
     * Appends 8 - length zeros when the string is shorter than eight characters, so "101" becomes
     * "10100000". Longer strings are left as they are. The constructors call this so that every
     * position up to ANSWERED can be read.
     */
    private void validLength() {
        StringBuffer t = new StringBuffer();
        int cnt = 0;
        if (flags.length() < 8) {
            cnt = 7 - flags.length() + 1;
            for (int i = 0; i < cnt; i++) {
                t.append("0");
            }
            this.flags = this.flags + t;
        }
    }

    //BEGIN ACCESS METHOD
    public int[] getFlags() {
        // Returns the position indexes 0..length-1, not the stored characters, so "00030000"
        // yields {0,1,2,3,4,5,6,7}.
        if (flags == null) {
            return null;
        }
        int size = flags.length();
        int[] f = new int[size];
        for (int i = 0; i < size; i++) {
            f[i] = i;
        }
        return f;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public char getFlagValue(int flag) {
        // Any index outside the string throws StringIndexOutOfBoundsException; there is no padding
        // or default here.
        return flags.charAt(flag);
    }

    public void setFlagValue(int flag, char value) {
        String s = new String("");
        String s1 = new String("");

        // An index past the last character is ignored and the string stays unchanged.
        if (flag > (flags.length() - 1)) {
            return;
        }

        if (flag > 0) {
            s = flags.substring(0, flag);
        }
        if (flag < (flags.length() - 1)) {
            s1 = flags.substring(flag + 1);
        }
        // Rebuilds the string around the replaced character; for example "00030000" with flag 6
        // and '1' gives "000300" + '1' + "0" = "00030010".
        flags = s + value + s1;
    }

    public void add(int flag, char value) {
        //未完成
    }

    public void add(MailFlags flags) {
        //未完成
    }

    public boolean contains(int flag) {
        // Checks only that the index lies inside the string, so 7 on an eight-character string is
        // true whatever character is stored there.
        if ((flag >= 0) && (flag < flags.length())) {
            return true;
        } else {
            return false;
    }

    }

    public boolean contains(MailFlags flags) {
        //未完成
        return false;
    }

    public MailFlags() {
        // The field starts at "00030000", so this leaves it unchanged.
        validLength();

    }

    public MailFlags(Flags flags) {
        // A null argument makes getSystemFlags throw NullPointerException, which is logged; the
        // object then keeps the default string.
        try {
            Flags.Flag[] sf = flags.getSystemFlags();
            for (int j = 0; j < sf.length; j++) {
                // DELETED is the only system flag mapped here; every other flag keeps its default
                // character.
                if (sf[j] == Flags.Flag.DELETED) {
                    setFlagValue(MailFlag.DELETE, '1');
                }
            }
        } catch (NullPointerException ex) {
            log.logError(ex.getMessage());
        }
        validLength();
    }

    public MailFlags(String flags) {
        this.flags = flags;
        validLength();
    }

    public MailFlags(MailFlags flags) {
        // Strings are immutable, so sharing the other object's string is enough and later edits on
        // either object stay separate.
        this.flags = flags.getFlagsString();
        validLength();
  }

    public Flags getSrvFlags() {
        Flags f = new Flags();
        // Only the DELETE position is carried back, as Flags.Flag.DELETED when its character is
        // '1'.
        if (getFlagValue(MailFlag.DELETE) == '1') {
            f.add(Flags.Flag.DELETED);
        }
        return f;
    }

    public String getFlagsString() {
        return this.flags;
    }

}
