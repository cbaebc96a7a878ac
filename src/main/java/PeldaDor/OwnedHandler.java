package PeldaDor;

class OwnedHandler extends HandlerBase implements HandlerOwner {
    private OwnerTask owner;

    public OwnedHandler(HandlerContext context) {
        super(context);
    }

    /**
     * Until an owner is set, the handler reports itself inactive.
     */
    public void setOwner(OwnerTask owner) {
        this.owner = owner;
    }

    // Active while an owner is set and has not finished.
    @Override
    protected boolean isActive() {
        return owner != null && !owner.isFinished();
    }
}
