// Stands in for the bundled crypto library's PCSCCode: the smart-card failure codes the token drivers throw.
package kz.gov.quaberex.kalkan.exception;

public enum PCSCCode {
    BLOCKED_PIN,
    CARD_EXCEPTION,
    CHANGEPIN_FAILURE,
    DELETE_FAILURE,
    GENKEYPAIR_FAILURE,
    INVALID_DATA,
    INVALID_PIN_VALUE,
    INVALID_PRIVKEY,
    INVALID_PUBKEY,
    IOEXCEPTION,
    LARGE_GZCERT,
    NOT_ENOUGH_MEMORY,
    NOT_ETOKEN5110,
    NOT_KAZTOKEN,
    READ_BINARY,
    SELECT,
    SETCERT_FAILURE,
    SIGN_FAILURE,
    UNKNOWN_ALGORITHM,
    UPDATE_MAP_FAILURE,
    WRITE_BINARY,
    WRONG_PIN
}
