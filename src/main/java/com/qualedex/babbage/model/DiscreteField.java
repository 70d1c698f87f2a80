/*
 * Reads and checks an integer response for a field whose answer must be one of a fixed list of
 * values, stored in the row's r_int column. The list comes from the field's attributes or, when
 * they have none, from a default range chosen by field type.
 */
package com.qualedex.babbage.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class DiscreteField extends Field {
	DiscreteField() {
		super();
	}

	DiscreteField(long nativeObject) {
		mNativeObject = nativeObject;
	}

    /** The field's possible responses; by default 1 to 7 (Bristol) or 0, 2, ... 10 (Wong-Baker). */
    public List<Integer> getPossibleResponses() {
        List<Integer> responses = new ArrayList<Integer>();
        JSONArray possibleResponses = attrs().optJSONArray("possible_responses");
        if (possibleResponses != null) {
            for (int i = 0; i < possibleResponses.length(); i++) {
                responses.add(possibleResponses.optInt(i));
            }
        } else {
            boolean wongBaker = getFieldType() == Type.WONG_BAKER;
            // Wong-Baker steps 0, 2, ..., 10, giving six values; any other type counts 1 to 7.
            for (int value = wongBaker ? 0 : 1; value <= (wongBaker ? 10 : 7); value += wongBaker ? 2 : 1) {
                responses.add(value);
            }
        }
        return responses;
    }

	public Integer getSubjectResponse() {
		Long response = Store.number("fields", getID(), "r_int");
		return response == null ? null : response.intValue();
	}

	public void setSubjectResponse(Integer response) {
		Store.set("fields", getID(), "r_int", response);
	}

	@Override
	public Problem getResponseProblem() {
		Integer response = getSubjectResponse();
		if (response == null) {
			return Problem.FATAL_RESPONSE_MISSING;
		}
		// This is a membership test, not a min/max test: with the Wong-Baker default, 3 is out of
		// range even though it lies between 0 and 10.
		return getPossibleResponses().contains(response) ? Problem.NONE : Problem.FATAL_RESPONSE_OUT_OF_RANGE;
	}
}
