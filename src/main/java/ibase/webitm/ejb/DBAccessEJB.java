package ibase.webitm.ejb;

/**
 * Database access handle that E12TelegramComp creates and hands to its recipient lookups. The
 * lookups open their own connections, so it carries no state.
 */
public class DBAccessEJB {
}
