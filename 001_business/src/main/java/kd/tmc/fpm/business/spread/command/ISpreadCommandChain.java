package kd.tmc.fpm.business.spread.command;

/**
 * Linking contract: recordTailCommand must be called on the tail before appendTailCommand on the
 * head can take effect.
 */
public interface ISpreadCommandChain {
    /** 设置下一个命令链 */
    AbsSpreadCommand setNextCommand(AbsSpreadCommand nextCommand);

    /**
     * 追加尾部命令 important 默认只有命令链的设置者 可以追加
     * @param appendCommand 需要追加的尾部命令
     */
    void appendTailCommand(AbsSpreadCommand appendCommand);

    /**
     * 记录尾部命令  important 默认只有命令链的设置者 可以记录
     * @param headCommand 头部命令
     */
    void recordTailCommand(AbsSpreadCommand headCommand);
}
