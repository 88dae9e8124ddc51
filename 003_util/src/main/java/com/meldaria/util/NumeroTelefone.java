package com.meldaria.util;

public class NumeroTelefone {
    public int ddd;
    public long numero;

    /**
     * Returns null when getEmptyAsNull yields null. With a space, "34   32423932" gives ddd 34 and
     * numero 32423932. Without one, only the last 8 digits become numero and ddd stays 0.
     */
    public static NumeroTelefone parse(String telefone) {
        telefone = StringUtils.getEmptyAsNull(telefone);
        NumeroTelefone result = null;

        if (telefone != null) {
            result = new NumeroTelefone();

            int indexOfEspaco = telefone.indexOf(' ');
            if (indexOfEspaco >= 0) {
                result.ddd = Integer.parseInt(telefone.substring(0, indexOfEspaco).trim());
                result.numero = Long.parseLong(telefone.substring(indexOfEspaco).trim().replaceAll("\\D", ""));
            } else {
                telefone = telefone.replaceAll("\\D", "");
                result.numero = Long.parseLong(telefone.substring(Math.max(telefone.length() - 8, 0)).trim());
            }
        }
        return result;
    }

    public static void main(String[] args) {
        System.out.println(NumeroTelefone.parse("34   32423932"));
    }

    @Override
    public String toString() {
        // For ddd 34 this prints "034 32423932".
        return "0" + ddd + " " + numero;
    }
}
