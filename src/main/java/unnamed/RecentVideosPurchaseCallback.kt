package unnamed

/** After a purchase from the recent-videos premium dialog, redraws the rows so they show as available. */
class RecentVideosPurchaseCallback(private val adapter: RecentVideosAdapter) : PremiumDialogs.ConfirmListener {
    override fun onConfirm() {
        adapter.notifyDataSetChanged()
    }
}
