package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketClientStateChangedRequest(
    /**
     * статус клиента
     */
    var state: Int,
    /**
     * Состояние фотоосмотра
     */
    val statePhotoOsmotr: Int,
    /**
     * Сообщение, сформированное клиентом
     */
    val message: String,
    /**
     * У клиента есть не заавершенный заказ
     */
    var isHasNotCompleteOrder: Boolean,
    /**
     * Коэффициент динамического КТР
     */
    val dynKoef: Double,
    /**
     * Класс мобильного водителя, влияющий на значение динамического КТР
     */
    val gradeDynKoef: Int,
    /**
     * Текст примечания при необходимости продления периода фотоосмотра
     */
    val photoDelayNote: String,
    /**
     * активный заказ (или пустой)
     */
    var orderRecord: OrderRecord,
    /**
     * данные смены водителя
     */
    val shiftPeriod: ShiftPeriod?,
) : AbstractPacketUniversal() {


    companion object {
        /**
         * нормальное состояние
         */
        const val CLIENT_STATE_OK = 0

        /**
         * не назначена смена. Работа должна быть заблокирована до охранда смены
         */
        const val CLIENT_STATE_NO_SMENA = 1

        /**
         * всю смена была применена блокировка, связанная с необходимостью прохождения фото осмотров
         */
        const val CLIENT_STATE_BLOCK_PHOTO = 2

        /**
         * Прочие блокировки
         */
        const val CLIENT_STATE_BLOCK_OTHER = 3

        /**
         * блокировка связанная с необходимостью подтверждения фото осмотра
         */
        const val CLIENT_STATE_BLOCK_PHOTO_CONFIRM = 4

        /**
         * блокировка по бабле или депозиту, но работу выполнять можно
         */
        const val CLIENT_STATE_BLOCK_FINANCE = 5

        /**
         * состояние, когда сообщение содержит информацию об активном заказе
         */
        const val CLIENT_STATE_ORDER = 6

        /**
         * State codes are not contiguous, so never check a state with a range; compare it against
         * the constants.
         */
        const val CLIENT_STATE_BLOCK_NEEDPHONECONFIRM = 17

        /**
         * Отмена обязательств водителем на данный заказ (до его принятия)
         */
        const val CLIENT_STATE_ORDER_CANCEL = 11

        /**
         * Водитель подтвердил обязательство на заказ (до приезда по адресу)
         */
        const val CLIENT_STATE_ORDER_TAKEN = 12

        /**
         * Предварительное бронирование под обязательство (отправлено)
         */
        const val CLIENT_STATE_ORDER_PRED_RESERVE_ASK = 13

        /**
         * Предварительное бронирование под обязательство принято диспетчером
         */
        const val CLIENT_STATE_ORDER_PRED_RESERVE_OK = 14

        /**
         * Предварительное бронирование под обязательство отклонено диспетчером
         */
        const val CLIENT_STATE_ORDER_PRED_RESERVE_NO = 15

        const val CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX = 131

        const val CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX = 151

        const val CLIENT_STATE_ORDER_CONFIRM_SEND = 121


        /**
         * The reader never produces this value. A missing "state" key reads as 0, which is
         * CLIENT_STATE_OK.
         */
        const val CLIENT_STATE_UNKNOWN = -1


        /**
         * Substate numbers overlap the state codes: 6 is also CLIENT_STATE_ORDER. Never compare a
         * substate against CLIENT_STATE constants.
         */
        const val CLIENT_SUBSTATE_ORDER_CONFIRM = 6
        const val CLIENT_SUBSTATE_ORDER_INPLACE = 7


        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_START = 8
        /**
         * This has the same value, 8, as TAXOMETER_START, so the two cannot be told apart by
         * value. In a when expression, whichever branch comes first wins.
         */
        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_STARTWAIT =
            CLIENT_SUBSTATE_ORDER_TAXOMETER_START


        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP = 9


        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketClientStateChangedRequest {
            val map = getMapDataWrapper(`in`)

            // Absent keys fall back to neutral values: state 0, dynKoef 0.0, empty strings.
            // OrderRecord is read at index 0 to match write(out, 0).
            return PacketClientStateChangedRequest(
                state = map.getInt("state", CLIENT_STATE_OK),
                statePhotoOsmotr = map.getInt("statePhotoOsmotr", 0),
                message = map.getString("message", ""),
                isHasNotCompleteOrder = map.getBool("hasNCOrder", false),
                dynKoef = map.getDouble("dynKoef", 0.0),
                gradeDynKoef = map.getInt("gradeDynKoef", 0),
                photoDelayNote = map.getString("photoDelayNote", ""),
                orderRecord = OrderRecord.read(map, 0),
                shiftPeriod = ShiftPeriod.read(map)
            )
        }
    }

    /**
     * Fields are looked up by key, so this write order need not follow the order used in of().
     */
    override fun writeUniversalInternal(out: MapDataWrapper) {
        out.putInt("state", state)
        out.putString("message", message)
        out.putInt("statePhotoOsmotr", statePhotoOsmotr)
        orderRecord.write(out, 0)
        out.putBool("hasNCOrder", isHasNotCompleteOrder)
        out.putDouble("dynKoef", dynKoef)
        out.putInt("gradeDynKoef", gradeDynKoef)
        out.putString("photoDelayNote", photoDelayNote)
        // When shiftPeriod is null, no shift keys are written at all.
        shiftPeriod?.write(out)
    }

}
