/*
 * Holds three fixed lookup arrays that describe a set of stories: a hash, a title and a numeric
 * limit for each one.
 */
package com.selrino.thunderword.stories;

public class StoryTable
{
    /**
     * All three arrays have ten entries, so one index selects a hash, a title and a limit
     * together; index 8, for example, pairs "Storm_over_London" with limit 800. A story added to
     * one array must be added at the same index in the other two.
     */
    public final static String[] storyHashes = new String[] {
            "aaff415a0eac0df8aa073ee049f7842a609b82306c97c9f007b8e95ce7ab87ea",
            "a0b0569c2f57a975f868242b9a1dfe400a75e6aef92d5480eb51c81a3150eb37",
            "211219d6f09d7f591f3c95e624753b3519f5d958e84f07aa59b55557d74cd649",
            "c11b4cd1ce9d709bea66a33d135b13e8a8937c2a05aa95c07601d083c912ae4c",
            "fad3b3342f8ee93808b284b9e72e5ffcfe443e5d4051c3b02ffe6721664da661",
            "3e4d906015d9b787702033662f21fc7bddcbd64959c10b50cdd458fe53359a10",
            "6c23fc11932eebb04fa9983ecf54e1062d5bd0ed50fc5923e35e471d9be158e7",
            "9e2e2945f6f913cdce1ea86a1adfaee79a9ecb10afa2a55d039f8ea1f2cd6f31",
            "bc8621fadb371e97f63c0bd7bcd76f66628f03e8765e146339dc085fed6710b3",
            "b2fdcc8a431b0f1ba2a5487689a1b9654ddaddea123c950846f84d1a636b8597"};

    public final static String[] storyTitles = new String[] {"Flex_Win_User1User2Styles0",
            "All_Things_Devours",
            "SpirI7wrak",
            "Fate",
            "Glk_Chess",
            "De_Baron__DU",
            "The_Baron__EN",
            "La_Pietra_della_Luna",
            "Storm_over_London",
            "Look_Around_the_Corner"};

    public static final int[] storyLimits = new int[] {99, 199, 99, 199, 99, 199, 199, 99, 800, 202};

}
