package PeldaDor;

class ParamSet192 extends CommandBuffer {
    /**
     * Gets the result.
     *
     * @return the result
     */
    public CommandResult getResult() {
        // The result is decoded from slot 0 of this buffer.
        return CommandResult.from(getSlot(0));
    }

    public ParamSet192() {
        setCommand(encode(23L));
        setSize(192);
    }
}
