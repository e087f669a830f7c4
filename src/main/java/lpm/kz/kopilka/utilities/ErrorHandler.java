/*
 * Holds a lookup table that turns the negative numeric error codes returned by a backend into
 * readable messages, almost all in Russian. The table is one static map filled once by the static
 * initializer when the class is first initialized, so every read of the field sees all entries;
 * callers fetch a message by passing the code as the key.
 */
package lpm.kz.kopilka.utilities;

import java.util.HashMap;

/**
 * Has no instance state or methods, so all use goes through the static field and creating an
 * instance adds nothing.
 */
public class ErrorHandler {

    /**
     * Keys run from -1 to -68 with no gaps, each mapped once. get returns null for any code
     * outside that range, including zero and positive values, so a caller showing a message must
     * handle the missing case itself. The final modifier fixes the reference, not the contents, so
     * put calls elsewhere can still add or replace entries.
     */
    public final static HashMap<Integer, String> BACKEND_ERRORS_DESCRIPTOR = new HashMap<>();

    static {
        // Each int key is autoboxed to an Integer, which matches lookups made with either an int
        // or an Integer of the same value; insertion order has no effect on HashMap lookups.
        BACKEND_ERRORS_DESCRIPTOR.put(-1, "Общая ошибка");
        BACKEND_ERRORS_DESCRIPTOR.put(-2, "Неверно указан пароль точки продаж");
        BACKEND_ERRORS_DESCRIPTOR.put(-3, "Неверно указан пароль коммерсанта");
        BACKEND_ERRORS_DESCRIPTOR.put(-4, "Неверно указан пин-код");
        BACKEND_ERRORS_DESCRIPTOR.put(-5, "Неверно указан пароль клиента");
        BACKEND_ERRORS_DESCRIPTOR.put(-6, "Неверно указан пароль менеджера");
        // Codes -7 to -11 are the lockout counterparts of the wrong-password codes -2 to -6, in
        // the same order of roles: sale point, merchant, PIN, client password, manager.
        BACKEND_ERRORS_DESCRIPTOR.put(-7, "Операция блокирована в связи с повторяющимися ошибками в пароле точки продаж");
        BACKEND_ERRORS_DESCRIPTOR.put(-8, "Операция блокирована в связи с повторяющимися ошибками в пароле коммерсанта");
        BACKEND_ERRORS_DESCRIPTOR.put(-9, "Операция блокирована в связи с повторяющимися ошибками в пин-коде клиента");
        BACKEND_ERRORS_DESCRIPTOR.put(-10, "Операция блокирована в связи с повторяющимися ошибками в пароле клиента");
        BACKEND_ERRORS_DESCRIPTOR.put(-11, "Операция блокирована в связи с повторяющимися ошибками в пароле менеджера");
        BACKEND_ERRORS_DESCRIPTOR.put(-12, "Неверно указан номер карты");
        BACKEND_ERRORS_DESCRIPTOR.put(-13, "Операция онлайн-регистрации блокирована в связи с повторяющимися ошибками");
        // Three codes concern the request reference: -14 when it was already registered, -21 when
        // it is not found, and -46 when more than one record matches it.
        BACKEND_ERRORS_DESCRIPTOR.put(-14, "Ошибка. Запрос с указанным референсом уже зарегистрирован ранее");
        BACKEND_ERRORS_DESCRIPTOR.put(-15, "Лифлет необходимо отложить для обработки суепрвайзером");
        BACKEND_ERRORS_DESCRIPTOR.put(-16, "Запрос SMS с пин-кодом может осуществляться только один раз в день");
        BACKEND_ERRORS_DESCRIPTOR.put(-17, "Недостаточно средств на счёте");
        BACKEND_ERRORS_DESCRIPTOR.put(-18, "Оплата  возможна только после регистрации карты");
        BACKEND_ERRORS_DESCRIPTOR.put(-19, "Карта заблокирована");
        BACKEND_ERRORS_DESCRIPTOR.put(-20, "Сессия не существует или устарела");
        BACKEND_ERRORS_DESCRIPTOR.put(-21, "Запрос с указанным референсом не найден");
        BACKEND_ERRORS_DESCRIPTOR.put(-22, "Номер карты или сот. номер указаны некорректно");
        BACKEND_ERRORS_DESCRIPTOR.put(-23, "Карта подвязана, сот. номер зарегистрирован");
        BACKEND_ERRORS_DESCRIPTOR.put(-24, "Карта не подвязана, сот. номер уже используется");
        BACKEND_ERRORS_DESCRIPTOR.put(-25, "Введённый телефонный номер уже зарегистрирован");
        BACKEND_ERRORS_DESCRIPTOR.put(-26, "Карта не найдена");
        BACKEND_ERRORS_DESCRIPTOR.put(-27, "Карта уже зарегистрирована");
        // -28 and -29 tell apart a wrong SMS authorization code and an expired one, while -30 and
        // -31 separate email and SMS delivery failures.
        BACKEND_ERRORS_DESCRIPTOR.put(-28, "Указанный код авторизации отличается от кода отправленного вам по смс");
        BACKEND_ERRORS_DESCRIPTOR.put(-29, "Код авторизации устарел. Пожалуйста попробуйте ещё раз");
        BACKEND_ERRORS_DESCRIPTOR.put(-30, "Ошибка при отправке email-сообщения");
        BACKEND_ERRORS_DESCRIPTOR.put(-31, "Ошибка при отправке sms-сообщения");
        BACKEND_ERRORS_DESCRIPTOR.put(-32, "Ошибка парсинга XML");
        BACKEND_ERRORS_DESCRIPTOR.put(-33, "Нельзя самостоятельно подвязывать больше трёх карт на одного клиента");
        BACKEND_ERRORS_DESCRIPTOR.put(-34, "Возможность списания бонусов была заблокирована");
        BACKEND_ERRORS_DESCRIPTOR.put(-35, "Нельзя просматривать детали транзакций незарегистрированных карт");
        BACKEND_ERRORS_DESCRIPTOR.put(-36, "Ошибка при сохранении деталей batch-периода. Batch-период уже зарегистрирован в системе");
        BACKEND_ERRORS_DESCRIPTOR.put(-37, "Доступ запрещен");
        BACKEND_ERRORS_DESCRIPTOR.put(-38, "Ошибка аутентификации");
        BACKEND_ERRORS_DESCRIPTOR.put(-39, "Запись не найдена в таблице");
        // Unlike the other entries, this text is in English, so a screen showing these messages
        // gets a different language for this code.
        BACKEND_ERRORS_DESCRIPTOR.put(-40, "There is no unprocessed Batch-period rows");
        BACKEND_ERRORS_DESCRIPTOR.put(-41, "Ошибка в переданном параметре");
        BACKEND_ERRORS_DESCRIPTOR.put(-42, "Невозможно провести слияние карт");
        BACKEND_ERRORS_DESCRIPTOR.put(-43, "Некорректный Email");
        BACKEND_ERRORS_DESCRIPTOR.put(-44, "Некорректный номер телефона");
        BACKEND_ERRORS_DESCRIPTOR.put(-45, "Повторите попытку позднее");
        BACKEND_ERRORS_DESCRIPTOR.put(-46, "Найдено более 1-й записи по данному референсу");
        BACKEND_ERRORS_DESCRIPTOR.put(-47, "Неверно указан проверочный код");
        BACKEND_ERRORS_DESCRIPTOR.put(-48, "Челендж запроса не найден");
        BACKEND_ERRORS_DESCRIPTOR.put(-49, "Не указаны челендж и код верификации");
        BACKEND_ERRORS_DESCRIPTOR.put(-50, "Кард аккаунт заблокирован");
        BACKEND_ERRORS_DESCRIPTOR.put(-51, "Необходим 16-ти значный номер карты");
        BACKEND_ERRORS_DESCRIPTOR.put(-52, "Списание бонусов без пин-кода не разрешено для данного коммерсанта");
        BACKEND_ERRORS_DESCRIPTOR.put(-53, "Нельзя блокировать кард-аккаунт с ненулевым балансом");
        BACKEND_ERRORS_DESCRIPTOR.put(-54, "Введённый телефонный номер не зарегистрирован");
        // -55, -56, -61 and -62 all deal with a participant's authorization at a partner for
        // paying with bonuses, covering missing, impossible, already existing and not found cases.
        BACKEND_ERRORS_DESCRIPTOR.put(-55, "Участник не авторизован на сайте партнёра для оплаты бонусами");
        BACKEND_ERRORS_DESCRIPTOR.put(-56, "Авторизация участника невозможна для данного партнёра");
        BACKEND_ERRORS_DESCRIPTOR.put(-57, "Сумма возвращаемого товара больше первоначальной транзакции");
        BACKEND_ERRORS_DESCRIPTOR.put(-58, "Запрос не может быть выполнен, т.к. по данной транзакции имеется дургой незавершенный запрос");
        BACKEND_ERRORS_DESCRIPTOR.put(-59, "Блокировка в связи с ошибками аутентификации устройства");
        BACKEND_ERRORS_DESCRIPTOR.put(-60, "Просмотр данных не разрешен для данного коммерсанта");
        BACKEND_ERRORS_DESCRIPTOR.put(-61, "Участник уже авторизован для оплаты без пин-кода");
        BACKEND_ERRORS_DESCRIPTOR.put(-62, "Авторизация участника не найдена");
        BACKEND_ERRORS_DESCRIPTOR.put(-63, "Ошибка синтаксического анализа IDC документа");
        BACKEND_ERRORS_DESCRIPTOR.put(-64, "Ошибка отмены запроса, который не является последним в транзакции");
        BACKEND_ERRORS_DESCRIPTOR.put(-65, "Не идентичные данные в повторном запросе (номер карты, количество списываемых/начисляемых бонусов)");
        BACKEND_ERRORS_DESCRIPTOR.put(-66, "Ошибка при сохранении новой записи");
        BACKEND_ERRORS_DESCRIPTOR.put(-67, "Ошибка при сохранении существующей записи");
        // -68 is the last code in the table; a new backend code needs its own put here, since
        // nothing derives a message from the number.
        BACKEND_ERRORS_DESCRIPTOR.put(-68, "Ошибка при удалении записи");
    }
}
