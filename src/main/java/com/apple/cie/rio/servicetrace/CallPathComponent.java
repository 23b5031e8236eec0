package com.apple.cie.rio.servicetrace;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * One component of a {@link CallPath}: the text between two {@link CallPath#COMPONENT_SEPARATOR}s.
 */
@Immutable
public final class CallPathComponent {
    private final String component;

    private CallPathComponent(@Nonnull String component) {
        this.component = Objects.requireNonNull(component);
    }

    /**
     * Creates a component from the text of one call path part, taken as it is.
     *
     * @param component the text between two separators.
     * @return the component.
     */
    @Nonnull
    public static CallPathComponent parse(@Nonnull String component) {
        return new CallPathComponent(component);
    }

    /**
     * @return the component's text, unchanged, so that joined components give back the parsed call path.
     */
    @Nonnull
    @Override
    public String toString() {
        return component;
    }
}
