// Stands in for the platform's PC/SC smart-card service (the "PC/SC" TerminalFactory of javax.smartcardio):
// a JCA provider with one reader per token driver, each holding a card kept in memory.
package stubs.card;

import java.security.Provider;
import java.security.Security;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StandInCards extends Provider {

    /** The reader whose card answers the EToken5110 driver. */
    public static final String ETOKEN = "Stand-in EToken5110";
    /** The reader whose card answers the Kaztoken driver. */
    public static final String KAZTOKEN = "Stand-in Kaztoken";
    /** Both cards' PIN when made and after a format. */
    public static final String PIN = "1234";

    private StandInCards() {
        super("StandInCards", "1.0", "javax.smartcardio stand-in: one reader per token driver");
        List<CardTerminal> readers = List.of(new ETokenCard(ETOKEN, PIN).terminal, new KaztokenCard(KAZTOKEN, PIN).terminal);
        CardTerminals terminals = new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) {
                // All states but CARD_ABSENT list both readers; in javax.smartcardio,
                // CARD_INSERTION and CARD_REMOVAL list only readers whose card changed.
                return state == State.CARD_ABSENT ? List.of() : readers;
            }

            @Override
            public boolean waitForChange(long timeout) {
                // Returns false at once, ignoring the timeout; javax.smartcardio waits for a
                // change.
                return false;
            }
        };
        putService(new Service(this, "TerminalFactory", "PC/SC", TerminalFactorySpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new TerminalFactorySpi() {
                    @Override
                    protected CardTerminals engineTerminals() {
                        return terminals;
                    }
                };
            }
        });
    }

    /** Registers the readers with fresh cards, replacing those of an earlier call. */
    public static void install() {
        Security.removeProvider("StandInCards");
        Security.addProvider(new StandInCards());
    }
}
