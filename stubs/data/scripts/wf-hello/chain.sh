#!/bin/sh
# Second task of wf-hello: prints the value chained from another workflow's outputs.
echo "chained prev_result=$prev_result"
