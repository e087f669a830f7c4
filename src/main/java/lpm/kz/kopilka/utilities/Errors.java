/*
 * Builds, once at class initialization, a single lookup table that turns an integer status code
 * into a Russian message for the user. Negative keys cover the backend's own failure codes from -1
 * down to -78, each present with no gaps. Positive keys cover HTTP status codes from 100 to 526,
 * with gaps. Callers read the table directly through the public field, and a code that was never
 * put makes get return null rather than a default text.
 */
package lpm.kz.kopilka.utilities;

import java.util.HashMap;

/**
 * Holds no instance state. Its only member is the static table, so an instance exposes nothing
 * that the class itself does not already give.
 */
public class Errors {

    /**
     * The final modifier fixes only the reference; the HashMap itself stays mutable, so any code
     * that can reach it can put or remove entries and change what every later lookup returns. Keys
     * are boxed Integers, so a lookup must pass an int or Integer: a Long or a String holding the
     * same number finds nothing.
     */
    public static final HashMap<Integer, String> BACKEND_ERRORS_DESCRIPTOR = new HashMap<>();
    static {
        // Code -1 is the backend's catch-all. A caller that wants a generic failure text can use
        // get(-1) instead of hard-coding the string.
        BACKEND_ERRORS_DESCRIPTOR.put(-1, "Общая ошибка");  //Unknown error
        BACKEND_ERRORS_DESCRIPTOR.put(-2, "Неверно указан пароль точки продаж");  //Wrong POS password
        BACKEND_ERRORS_DESCRIPTOR.put(-3, "Неверно указан пароль коммерсанта");  //Wrong merchant password
        BACKEND_ERRORS_DESCRIPTOR.put(-4, "Неверно указан пин-код");  //Wrong PIN-code
        BACKEND_ERRORS_DESCRIPTOR.put(-5, "Неверно указан пароль клиента");  //Wrong user password
        BACKEND_ERRORS_DESCRIPTOR.put(-6, "Неверно указан пароль менеджера");  //Wrong manager password
        BACKEND_ERRORS_DESCRIPTOR.put(-7, "Операция блокирована в связи с повторяющимися ошибками в пароле точки продаж");  //POS is blocked
        BACKEND_ERRORS_DESCRIPTOR.put(-8, "Операция блокирована в связи с повторяющимися ошибками в пароле коммерсанта");  //Comercsants account is blocked
        BACKEND_ERRORS_DESCRIPTOR.put(-9, "Операция блокирована в связи с повторяющимися ошибками в пин-коде клиента");  //User PIN is blocked
        BACKEND_ERRORS_DESCRIPTOR.put(-10, "Операция блокирована в связи с повторяющимися ошибками в пароле клиента");  //User account is blocked
        BACKEND_ERRORS_DESCRIPTOR.put(-11, "Операция блокирована в связи с повторяющимися ошибками в пароле менеджера");  //Manager account is blocked
        BACKEND_ERRORS_DESCRIPTOR.put(-12, "Неверно указан номер карты");  //Wrong card number
        BACKEND_ERRORS_DESCRIPTOR.put(-13, "Операция онлайн-регистрации блокирована в связи с повторяющимися ошибками");  //Online-registration is blocked
        // Codes -14, -21, -46 and -58 all concern a request reference. -14 means the reference was
        // used before, -21 means none matches, -46 means more than one row matches, and -58 means
        // another request on the same transaction is still open.
        BACKEND_ERRORS_DESCRIPTOR.put(-14, "Ошибка. Запрос с указанным референсом уже зарегистрирован ранее");  //Reference is already reserved
        BACKEND_ERRORS_DESCRIPTOR.put(-15, "Лифлет необходимо отложить для обработки суепрвайзером");  //Necessity to manually handle the lifletContent
        // From here on the backend entries carry no English gloss, so the Russian text is the only
        // description of each code in this table.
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
        // Codes -28 and -29 split a failed SMS authorization code into two cases: a code that
        // differs from the one sent, and one that has expired. Only the message for -29 asks the
        // user to try again.
        BACKEND_ERRORS_DESCRIPTOR.put(-28, "Указанный код авторизации отличается от кода отправленного вам по смс");  // auth_code is invalid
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
        // Unlike its neighbours, the text for -40 is in English, so get(-40) returns an English
        // sentence while the codes around it return Russian.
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
        // -53 guards the blocking of a card account and refuses it while the balance is non-zero.
        // It is separate from -50, which reports an account that is already blocked.
        BACKEND_ERRORS_DESCRIPTOR.put(-53, "Нельзя блокировать кард-аккаунт с ненулевым балансом");
        BACKEND_ERRORS_DESCRIPTOR.put(-54, "Введённый телефонный номер не зарегистрирован");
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
        BACKEND_ERRORS_DESCRIPTOR.put(-68, "Ошибка при удалении записи");
        BACKEND_ERRORS_DESCRIPTOR.put(-69, "Данный e-mail уже был подтвержден");
        BACKEND_ERRORS_DESCRIPTOR.put(-70, "Карта была выслана в другую точку продаж");
        BACKEND_ERRORS_DESCRIPTOR.put(-71, "Неверный список аргументов");
        BACKEND_ERRORS_DESCRIPTOR.put(-72, "Не удалось отправить Push-уведомление");
        BACKEND_ERRORS_DESCRIPTOR.put(-73, "Ошибка при процессинге FBL-email сообщения");
        BACKEND_ERRORS_DESCRIPTOR.put(-74, "Не удалось сменить e-mail подписку");
        BACKEND_ERRORS_DESCRIPTOR.put(-75, "Ошибка верификации Google reCaptcha");
        BACKEND_ERRORS_DESCRIPTOR.put(-76, "Ошибка при процессинге недоставленного e-mail сообщения");
        BACKEND_ERRORS_DESCRIPTOR.put(-77, "Ошибка при получении доступных акций BeSmart");
        // -78 is the last backend code. Because the negative range runs without gaps from -1 to
        // -78, any lower value, for example -79, is absent and get returns null.
        BACKEND_ERRORS_DESCRIPTOR.put(-78, "Данная акция была завершена");

        // Positive keys follow HTTP status numbers, so a raw HTTP response code can be looked up
        // in the same table as a backend code. The two ranges never collide, because backend codes
        // are negative and HTTP codes start at 100.
        BACKEND_ERRORS_DESCRIPTOR.put(100, "продолжай");  //Continue
        BACKEND_ERRORS_DESCRIPTOR.put(101, "переключение протоколов");  //Switching Protocols
        BACKEND_ERRORS_DESCRIPTOR.put(102, "идёт обработка");  //Processing
        // The text for 200 is worded as a completed operation rather than a literal rendering of
        // the HTTP reason phrase, so a success lookup reads as "successfully done".
        BACKEND_ERRORS_DESCRIPTOR.put(200, "Успешно выполнено");  //Done
        BACKEND_ERRORS_DESCRIPTOR.put(201, "создано");  //Created
        BACKEND_ERRORS_DESCRIPTOR.put(202, "принято");  //Accepted
        BACKEND_ERRORS_DESCRIPTOR.put(203, "информация не авторитетна");  //Non-Authoritative Information
        BACKEND_ERRORS_DESCRIPTOR.put(204, "нет содержимого");  //No Content
        BACKEND_ERRORS_DESCRIPTOR.put(205, "сбросить содержимое");  //Reset Content
        BACKEND_ERRORS_DESCRIPTOR.put(206, "частичное содержимое");  //Partial Content
        BACKEND_ERRORS_DESCRIPTOR.put(207, "многостатусный");  //Multi-Status
        BACKEND_ERRORS_DESCRIPTOR.put(208, "уже сообщалось");  //Already Reported
        BACKEND_ERRORS_DESCRIPTOR.put(226, "использовано IM");  //IM Used
        BACKEND_ERRORS_DESCRIPTOR.put(300, "множество выборов");  //Multiple Choices
        BACKEND_ERRORS_DESCRIPTOR.put(301, "перемещено навсегда");  //Moved Permanently
        // Key 302 is put twice. HashMap.put replaces the value of an existing key, so the next
        // line overwrites this one: get(302) returns the text from the later put, and this "moved
        // temporarily" wording is never returned. The map holds one entry for 302, not two.
        BACKEND_ERRORS_DESCRIPTOR.put(302, "перемещено временно");  //Moved Temporarily
        BACKEND_ERRORS_DESCRIPTOR.put(302, "найдено");  //Found
        BACKEND_ERRORS_DESCRIPTOR.put(303, "смотреть другое");  //See Other
        BACKEND_ERRORS_DESCRIPTOR.put(304, "не изменялось");  //Not Modified
        BACKEND_ERRORS_DESCRIPTOR.put(305, "использовать прокси");  //Use Proxy
        BACKEND_ERRORS_DESCRIPTOR.put(306, "зарезервировано (код использовался только в ранних спецификациях)");  //Switch Proxy
        BACKEND_ERRORS_DESCRIPTOR.put(307, "временное перенаправление");  //Temporary Redirect
        BACKEND_ERRORS_DESCRIPTOR.put(308, "постоянное перенаправление");  //Permanent Redirect
        // Most 4xx and 5xx texts are lower-case literal translations. A few, such as 404, 406, 500
        // and 502, are capitalized and reworded for the domain, so the style of a message depends
        // on which code came back.
        BACKEND_ERRORS_DESCRIPTOR.put(400, "плохой, неверный запрос");  //Bad Request
        BACKEND_ERRORS_DESCRIPTOR.put(401, "не авторизован");  //Unauthorized
        BACKEND_ERRORS_DESCRIPTOR.put(402, "необходима оплата");  //Payment Required
        BACKEND_ERRORS_DESCRIPTOR.put(403, "запрещено (не уполномочен)");  //Forbidden
        // 404 is worded as "data not found" rather than a generic missing-resource text, so a
        // lookup reads as an empty result for the user.
        BACKEND_ERRORS_DESCRIPTOR.put(404, "Данные не найдены");  //Not Found
        BACKEND_ERRORS_DESCRIPTOR.put(405, "метод не поддерживается");  //Method Not Allowed
        BACKEND_ERRORS_DESCRIPTOR.put(406, "Неприемлемый параметр");  //Not Acceptable
        BACKEND_ERRORS_DESCRIPTOR.put(407, "необходима аутентификация прокси");  //Proxy Authentication Required
        BACKEND_ERRORS_DESCRIPTOR.put(408, "истекло время ожидания");  //Request Timeout
        BACKEND_ERRORS_DESCRIPTOR.put(409, "конфликт");  //Conflict
        BACKEND_ERRORS_DESCRIPTOR.put(410, "удалён");  //Gone
        BACKEND_ERRORS_DESCRIPTOR.put(411, "необходима длина");  //Length Required
        BACKEND_ERRORS_DESCRIPTOR.put(412, "условие ложно");  //Precondition Failed
        BACKEND_ERRORS_DESCRIPTOR.put(413, "полезная нагрузка слишком велика");  //Request Entity Too Large
        BACKEND_ERRORS_DESCRIPTOR.put(414, "URI слишком длинный");  //Request-URI Too Long
        BACKEND_ERRORS_DESCRIPTOR.put(415, "неподдерживаемый тип данных");  //Unsupported Media Type
        BACKEND_ERRORS_DESCRIPTOR.put(416, "диапазон не достижим");  //Requested Range Not Satisfiable
        BACKEND_ERRORS_DESCRIPTOR.put(417, "ожидание не удалось");  //Expectation Failed
        // Unassigned numbers are skipped. 419, 420, 425, 427 and 430 are among the keys that are
        // absent, so get on any of them returns null.
        BACKEND_ERRORS_DESCRIPTOR.put(418, "я — чайник");  //I'm a teapot
        // 421 has only an English text, so its lookup returns English where the neighbouring codes
        // return Russian.
        BACKEND_ERRORS_DESCRIPTOR.put(421, "Misdirected Request");
        BACKEND_ERRORS_DESCRIPTOR.put(422, "необрабатываемый экземпляр");  //Unprocessable Entity
        BACKEND_ERRORS_DESCRIPTOR.put(423, "заблокировано");  //Locked
        BACKEND_ERRORS_DESCRIPTOR.put(424, "невыполненная зависимость");  //Failed Dependency
        BACKEND_ERRORS_DESCRIPTOR.put(426, "необходимо обновление");  //Upgrade Required
        BACKEND_ERRORS_DESCRIPTOR.put(428, "необходимо предусловие");  //Precondition Required
        BACKEND_ERRORS_DESCRIPTOR.put(429, "слишком много запросов");  //Too Many Requests
        BACKEND_ERRORS_DESCRIPTOR.put(431, "поля заголовка запроса слишком большие");  //Request Header Fields Too Large
        BACKEND_ERRORS_DESCRIPTOR.put(449, "повторить с");  //Retry With
        BACKEND_ERRORS_DESCRIPTOR.put(451, "недоступно по юридическим причинам");  //Unavailable For Legal Reasons
        // 500 is capitalized and reads as a full sentence, matching the backend-style messages
        // above rather than the lower-case HTTP translations around it.
        BACKEND_ERRORS_DESCRIPTOR.put(500, "Внутренняя ошибка сервера");  //Internal Server Error
        BACKEND_ERRORS_DESCRIPTOR.put(501, "не реализовано");  //Not Implemented
        BACKEND_ERRORS_DESCRIPTOR.put(502, "Плохой, ошибочный шлюз");  //Bad Gateway
        BACKEND_ERRORS_DESCRIPTOR.put(503, "сервис недоступен");  //Service Unavailable
        BACKEND_ERRORS_DESCRIPTOR.put(504, "шлюз не отвечает");  //Gateway Timeout
        BACKEND_ERRORS_DESCRIPTOR.put(505, "версия HTTP не поддерживается");  //HTTP Version Not Supported
        BACKEND_ERRORS_DESCRIPTOR.put(506, "вариант тоже проводит согласование");  //Variant Also Negotiates
        BACKEND_ERRORS_DESCRIPTOR.put(507, "переполнение хранилища");  //Insufficient Storage
        BACKEND_ERRORS_DESCRIPTOR.put(508, "обнаружено бесконечное перенаправление");  //Loop Detected
        BACKEND_ERRORS_DESCRIPTOR.put(509, "исчерпана пропускная ширина канала");  //Bandwidth Limit Exceeded
        BACKEND_ERRORS_DESCRIPTOR.put(510, "не расширено");  //Not Extended
        BACKEND_ERRORS_DESCRIPTOR.put(511, "требуется сетевая аутентификация");  //Network Authentication Required
        // Codes 520 to 526 lie outside the standard HTTP registry. They still map to texts, so
        // such a response code is described instead of giving null.
        BACKEND_ERRORS_DESCRIPTOR.put(520, "неизвестная ошибка");  //Unknown Error
        BACKEND_ERRORS_DESCRIPTOR.put(521, "веб-сервер не работает");  //Web Server Is Down
        BACKEND_ERRORS_DESCRIPTOR.put(522, "соединение не отвечает");  //Connection Timed Out
        BACKEND_ERRORS_DESCRIPTOR.put(523, "«источник недоступен");  //Origin Is Unreachable
        BACKEND_ERRORS_DESCRIPTOR.put(524, "время ожидания истекло");  //A Timeout Occurred
        BACKEND_ERRORS_DESCRIPTOR.put(525, "квитирование SSL не удалось");  //SSL Handshake Failed
        // 526 is the highest key. Any larger code, zero, and any value between the listed numbers
        // are absent, so get returns null for them.
        BACKEND_ERRORS_DESCRIPTOR.put(526, "недействительный сертификат SSL");  //Invalid SSL Certificate
    }


}
