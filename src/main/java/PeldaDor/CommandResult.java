package PeldaDor;

/**
 * Result of a command, the value of its reply slot.
 */
class CommandResult {

    final long value;

    private CommandResult(long value) {
        this.value = value;
    }

    static CommandResult from(long slot) {
        return new CommandResult(slot);
    }
}
