/*
 * Holds an id and secret pair plus an optional scope and alias, built through the nested builder.
 * A caller creates a CredentialsBuilder with an id and a value, which it checks through
 * TypefaceProvider, optionally chains setScope and setAlias, then calls build, whose constructor
 * copies the builder's fields into the public fields read by the getters.
 */
package app.res;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.TypefaceProvider;

public class Credentials {

    @NonNull
    public String id;

    @NonNull
    public String secret;

    @Nullable
    public String scope;

    @Nullable
    public String alias;

    /**
     * Copies the four builder fields as they stand when build is called, so later changes to the
     * builder don't reach this instance.
     */
    public Credentials(CredentialsBuilder param) {
        id = param.id;
        secret = param.secret;
        alias = param.alias;
        scope = param.scope;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getSecret() {
        return secret;
    }

    @Nullable
    public String getAlias() {
        return alias;
    }

    @Nullable
    public String getScope() {
        return scope;
    }

    public static final class CredentialsBuilder {

        @NonNull
        public String id = null;

        @NonNull
        public String secret = null;

        @Nullable
        public String alias;

        @Nullable
        public String scope;

        /**
         * If either check fails, id and secret both keep their initial null, and build still
         * returns a Credentials whose id and secret are null.
         */
        public CredentialsBuilder(@NonNull String id, @NonNull String value) {
            // Both values are kept only when both pass validation
            if (TypefaceProvider.isValidId(id) && TypefaceProvider.isValidValue(value)) {
                this.id = id;
                this.secret = value;
            }
        }

        public CredentialsBuilder setScope(@Nullable String scope) {
            this.scope = scope;
            return this;
        }

        public CredentialsBuilder setAlias(@Nullable String alias) {
            this.alias = alias;
            return this;
        }

        public Credentials build() {
            return new Credentials(this);
        }
    }
}
