#!/bin/bash
# Stand-in (bouchon) de temp-pi.sh du boîtier : températures CPU puis GPU, en degrés entiers.
. "$(dirname "$0")/commun.sh"

CPU=$(( $(cat /sys/class/thermal/thermal_zone0/temp 2>/dev/null || echo "${VISION_TEMP_CPU:-45}000") / 1000 ))
echo "$CPU"
echo "${VISION_TEMP_GPU:-$CPU}"
