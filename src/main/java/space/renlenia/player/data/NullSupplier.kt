package space.renlenia.player.data

/** Поставщик, всегда возвращающий null. */
private object NullSupplier : () -> Void? {
    /**
     * Void has no instances, so null is the only value this can return.
     */
    override fun invoke(): Void? = null
}
