package kd.tmc.fpm.spread.command;

/**
 * 报表控件命令参数的属性名。
 */
public class SpreadProperties {

    /**
     * 状态栏显示内容的参数：区域标识、文本，以及样式子参数（宽度、字体颜色、对齐）
     */
    public enum SetDisplayContentMethod {
        // 区域标识
        key("key"),
        // 文本
        TEXT("text"),
        // 样式
        s("s"),
        // 宽度
        w("w"),
        // 字体颜色
        fc("fc"),
        // 对齐（flex 布局的 justify 值）
        gr("gr");

        private String k;

        SetDisplayContentMethod(String k) {
            this.k = k;
        }

        /**
         * The key sent to the control. Constant names match their keys except TEXT, whose key is
         * "text".
         */
        public String k() {
            return k;
        }
    }
}
