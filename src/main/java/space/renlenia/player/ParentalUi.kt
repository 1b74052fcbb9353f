package space.renlenia.player

/** ديالوجز/واجهة PIN (Dialog-based) — تتبع نفس ReorderUi. Hidden = لا شيء يُعرض  */
internal sealed class ParentalUi {
  data object Hidden : ParentalUi()
  /** طلب كود دخول التطبيق */
  data object AppGate : ParentalUi()
  // إعداد الوالدين
  data object Setup : ParentalUi()
  // إدارة القفل
  data object EnableWithPin : ParentalUi()      // طلب PIN لتفعيل القفل
  data object Disable : ParentalUi()            // طلب PIN لإيقاف القفل
  // أثناء التصفح
  data class UnlockFolder(val group: String) : ParentalUi() // طلب PIN لفتح مجلد مقفول
  data class CatMenu(val group: String) : ParentalUi()      // قائمة إدارة فئة
  data object UnlockPlay : ParentalUi()         // طلب PIN لتشغيل قناة مقفولة
  /**
   * Keyed by channel URL rather than by group.
   */
  data class BlockChannelPin(val url: String) : ParentalUi() // إدخال PIN للقناة المحددة
  data class Rename(val group: String) : ParentalUi()        // تغيير اسم الفئة
  data class LockPin(val group: String) : ParentalUi()       // تعيين PIN لفئة
  data class HidePin(val group: String) : ParentalUi()       // إدخال PIN للفئة
}
